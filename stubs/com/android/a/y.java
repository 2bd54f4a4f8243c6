// Stand-in: renamed VolleyLog of the HTTP request library (Volley), handing on to com.android.volley.VolleyLog.
package com.android.a;

import com.android.volley.VolleyLog;

public class y {

    public static void d(String format, Object... args) {
        VolleyLog.d(format, args);
    }
}
