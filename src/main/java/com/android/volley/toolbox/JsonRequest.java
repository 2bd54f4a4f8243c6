package com.android.volley.toolbox;

import com.android.a.q;
import com.android.a.r;
import com.android.a.s;
import com.android.a.y;

import java.io.UnsupportedEncodingException;

/**
 * Request whose body is a fixed string sent as UTF-8 JSON. Subclasses supply only the response
 * parsing.
 */
public abstract class JsonRequest<T> extends com.android.a.n<T> {

    private static final String a = String.format("application/json; charset=%s", new Object[] { "utf-8" });
    private final s<T> b;
    private final String c;

    public JsonRequest(int method, String url, String requestBody, s<T> listener, r errorListener) {
        super(method, url, errorListener);
        this.b = listener;
        this.c = requestBody;
    }

    @Override
    protected abstract q<T> a(com.android.a.k response);

    @Override
    protected void b(T response) {
        this.b.a(response);
    }

    /**
     * j() and k() just return n() and o(), so overriding n or o changes both pairs.
     */
    @Override
    public String j() {
        return this.n();
    }

    @Override
    public byte[] k() {
        return this.o();
    }

    @Override
    public String n() {
        return a;
    }

    @Override
    public byte[] o() {
        // A null body yields null. An encoding failure is logged through y.d and also yields null.
        byte[] body;
        try {
            body = this.c == null?null:this.c.getBytes("utf-8");
            return body;
        } catch (UnsupportedEncodingException e) {
            y.d("Unsupported Encoding while trying to get the bytes of %s using %s", new Object[] { this.c, "utf-8" });
        }
        return null;
    }
}
