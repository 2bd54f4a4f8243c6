// Stand-in: renamed Response.Listener of the HTTP request library (Volley).
package com.android.a;

public interface s<T> {

    void a(T response);
}
