// Stand-in: renamed RequestQueue of the HTTP request library (Volley), handing on to com.android.volley.RequestQueue.
package com.android.a;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;

public class p extends RequestQueue {

    public p(Cache cache, Network network) {
        super(cache, network);
    }

    /** start */
    public void a() {
        start();
    }
}
