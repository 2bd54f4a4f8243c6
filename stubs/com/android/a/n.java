// Stand-in: renamed Request of the HTTP request library (Volley), handing on to com.android.volley.Request.
package com.android.a;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

public abstract class n<T> extends Request<T> {

    public n(int method, String url, r errorListener) {
        super(method, url, errorListener);
    }

    /** parseNetworkResponse */
    protected abstract q<T> a(k response);

    /** deliverResponse */
    protected abstract void b(T response);

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        return a(new k(response)).response;
    }

    @Override
    protected void deliverResponse(T response) {
        b(response);
    }

    /** getPostBodyContentType */
    public String j() {
        return super.getPostBodyContentType();
    }

    /** getPostBody */
    public byte[] k() {
        try {
            return super.getPostBody();
        } catch (AuthFailureError e) {
            return null;
        }
    }

    /** getBodyContentType */
    public String n() {
        return super.getBodyContentType();
    }

    /** getBody */
    public byte[] o() {
        try {
            return super.getBody();
        } catch (AuthFailureError e) {
            return null;
        }
    }

    @Override
    public String getPostBodyContentType() {
        return j();
    }

    @Override
    public byte[] getPostBody() {
        return k();
    }

    @Override
    public String getBodyContentType() {
        return n();
    }

    @Override
    public byte[] getBody() {
        return o();
    }
}
