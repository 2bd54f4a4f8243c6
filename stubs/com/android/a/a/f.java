// Stand-in: renamed HttpClientStack of the HTTP request library (Volley), handing on to com.android.volley.toolbox.HttpClientStack.
package com.android.a.a;

import android.net.http.AndroidHttpClient;

import com.android.volley.toolbox.HttpClientStack;

public class f extends HttpClientStack implements i {

    public f(AndroidHttpClient client) {
        super(client);
    }
}
