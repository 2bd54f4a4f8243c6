// Stand-in: renamed NetworkResponse of the HTTP request library (Volley), handing on to com.android.volley.NetworkResponse.
package com.android.a;

import com.android.volley.NetworkResponse;

public class k extends NetworkResponse {

    k(NetworkResponse response) {
        super(response.statusCode, response.data, response.headers, response.notModified, response.networkTimeMs);
    }
}
