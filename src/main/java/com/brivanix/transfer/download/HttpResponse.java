/*
 * Wraps the result of HttpFetcher in one of two modes: an HttpURLConnection, or a socket whose
 * status and headers HttpFetcher fills in while parsing. getHeader and openStream dispatch on
 * whichever of the two is set. In socket mode the body stream is bounded by any Content-Length
 * header seen earlier.
 */
package com.brivanix.transfer.download;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;

public class HttpResponse {
    private HttpURLConnection connection;
    private Socket socket;
    private HttpRequest headers;
    /**
     * Stays -1 unless a parseable Content-Length arrives, and -1 makes the body stream read until
     * the server closes.
     */
    private long contentLength = -1;
    private int statusCode;

    /**
     * Connection mode takes its status code at construction, which blocks until the server
     * answers.
     */
    public HttpResponse(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        this.statusCode = this.connection.getResponseCode();
    }

    /**
     * Socket mode starts with status 0, and only setStatusCode changes it.
     */
    public HttpResponse(Socket socket) {
        this.socket = socket;
        this.headers = new HttpRequest();
    }

    public String getHeader(String name) {
        if (connection != null) {
            return connection.getHeaderField(name);
        } else {
            return headers.getHeader(name);
        }
    }

    /**
     * Only socket mode is closed here, and errors from close are ignored.
     */
    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ex) {
            }
        }
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void addHeader(String name, String value) {
        if ("Content-Length".equalsIgnoreCase(name)) {
            try {
                // A value that is not a number, such as "abc", leaves contentLength as it was
                // while the header is still stored.
                contentLength = Long.valueOf(value);
            } catch (Exception ex) {

            }
        }
        headers.addHeader(name, value);
    }

    public InputStream openStream() throws IOException {
        if (connection != null) {
            return connection.getInputStream();
        } else {
            // Body bytes follow straight after the header lines that HeaderReader consumed, and
            // the stream stops at contentLength when that is known.
            return new LengthLimitedStream(this, socket.getInputStream(), contentLength);
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

}
