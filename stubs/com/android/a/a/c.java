// Stand-in: renamed DiskBasedCache of the HTTP request library (Volley), handing on to com.android.volley.toolbox.DiskBasedCache.
package com.android.a.a;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

public class c extends DiskBasedCache {

    public c(File rootDirectory) {
        super(rootDirectory);
    }
}
