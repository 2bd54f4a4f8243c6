// Stand-in: renamed Response of the HTTP request library (Volley), handing on to com.android.volley.Response.
package com.android.a;

import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class q<T> {

    final Response<T> response;

    private q(Response<T> response) {
        this.response = response;
    }

    /** Response.success, cached by the headers of the network response it was parsed from. */
    public static <T> q<T> a(T result, k networkResponse) {
        return new q<T>(Response.success(result, HttpHeaderParser.parseCacheHeaders(networkResponse)));
    }
}
