/*
 * Abstract Volley request that sends an optional string as a UTF-8 JSON body and hands parsed
 * results to a listener. Subclasses supply parseNetworkResponse, and deliverResponse forwards each
 * parsed result to the listener given at construction. The body bytes and content type come from
 * getBody and getBodyContentType, which the legacy post-body methods simply reuse.
 */
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;

public abstract class JsonRequest<T> extends Request<T> {

    /**
     * The content type sent with every body; its charset matches the UTF-8 encoding used in
     * getBody, so the server decodes the bytes the way they were written.
     */
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");
    private final Response.Listener<T> mListener;
    private final String mRequestBody;

    public JsonRequest(int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
        this.mRequestBody = requestBody;
    }

    @Override
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    @Override
    protected void deliverResponse(T response) {
        // The listener is stored without a null check and called directly with the parsed value.
        this.mListener.onResponse(response);
    }

    /**
     * getPostBodyContentType() and getPostBody() just return getBodyContentType() and getBody(), so
     * overriding getBodyContentType or getBody changes both pairs.
     */
    @Override
    public String getPostBodyContentType() {
        return this.getBodyContentType();
    }

    @Override
    public byte[] getPostBody() {
        return this.getBody();
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        // A null body yields null. An encoding failure is logged through VolleyLog.d and also yields null.
        try {
            return this.mRequestBody == null?null:this.mRequestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            VolleyLog.d("Unsupported Encoding while trying to get the bytes of %s using %s", this.mRequestBody, "utf-8");
        }
        return null;
    }
}
