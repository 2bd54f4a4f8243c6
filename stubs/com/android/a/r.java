// Stand-in: renamed Response.ErrorListener of the HTTP request library (Volley).
package com.android.a;

import com.android.volley.Response;

public interface r extends Response.ErrorListener {
}
