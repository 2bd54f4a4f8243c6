/*
 * Keeps a request URL and an ordered list of headers whose names are matched case-insensitively.
 * Adding a name that is already present replaces its value in place. HttpResponse reuses this
 * class to store headers parsed from a raw socket.
 */
package com.brivanix.transfer.download;

import java.util.ArrayList;
import java.util.List;

public class HttpRequest {
    public String url;
    private final List<Header> headers = new ArrayList<Header>(16);

    private void putHeader(Header header) {
        if (header == null) {
            return;
        }
        for (int i = 0; i < this.headers.size(); i++) {
            Header current = this.headers.get(i);
            // A match on "content-type" replaces an existing "Content-Type" in the same position,
            // so names stay unique and order is kept.
            if (current.name.equalsIgnoreCase(header.name)) {
                this.headers.set(i, header);
                return;
            }
        }
        this.headers.add(header);
    }

    public String getHeader(String name) {
        for (int i = 0; i < this.headers.size(); i++) {
            Header current = this.headers.get(i);
            if (current.name.equalsIgnoreCase(name)) {
                return current.value;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so any change a caller makes also changes this request.
     */
    public List<Header> getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        putHeader(new Header(name, value));
    }
}
