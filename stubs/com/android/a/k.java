// Stand-in: renamed NetworkResponse of the HTTP request library (Volley), handing on to com.android.volley.NetworkResponse.
package com.android.a;

import com.android.volley.NetworkResponse;

public class k extends NetworkResponse {

    final NetworkResponse response;

    k(NetworkResponse response) {
        super(response.statusCode, response.data, response.headers, response.notModified, response.networkTimeMs);
        this.response = response;
    }
}
