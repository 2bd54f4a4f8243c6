/*
 * Performs a GET described by an HttpRequest and returns an HttpResponse. execute picks the
 * transport: HttpURLConnection with the request headers copied over, or requestRaw, which writes
 * the bytes from buildRequestBytes to a socket and then parses the status line and headers with
 * HeaderReader. In raw mode the socket is left open with its body unread, and HttpResponse owns it
 * from then on. Timeouts come from the constructor and apply to both paths.
 */
package com.brivanix.transfer.download;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

/**
 * Issues a GET either through HttpURLConnection or as a hand-built HTTP/1.0 request over a plain
 * socket, so the server sends no chunked body and ends one without a length by closing.
 */
public class HttpFetcher {
    /**
     * Both timeouts are in milliseconds and are passed unchanged to the socket or the connection.
     */
    int connectTimeout, readTimeout;
    boolean rawSocket;
    /**
     * Holds only the most recent connection; each execute in connection mode replaces it.
     */
    private HttpURLConnection connection;

    public HttpFetcher(boolean rawSocket, int connectTimeout, int readTimeout) {
        this.rawSocket = rawSocket;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    private HttpResponse requestRaw(URL url, HttpRequest request)
            throws IOException, URISyntaxException {
        String host = url.getHost();
        int port = url.getPort();
        // A URL with no explicit port has getPort() of -1, so raw mode falls back to port 80.
        if (port == -1)
            port = 80;
        Socket sock = new Socket();
        // A failure to set the read timeout or TCP_NODELAY is ignored, and the connect still goes
        // ahead.
        try {
            sock.setSoTimeout(readTimeout);
            sock.setTcpNoDelay(true);
        } catch (Exception ex) {
        }
        sock.connect(new InetSocketAddress(host, port), connectTimeout);
        OutputStream out = sock.getOutputStream();
        byte[] bytes = buildRequestBytes(url, request);
        out.write(bytes);
        out.flush();

        // The response takes the socket before the headers are read, so headers and the status
        // code are filled into it as they are parsed.
        HttpResponse resp = new HttpResponse(sock);

        String s;
        HeaderReader in = new HeaderReader(this, sock.getInputStream());

        for (; ; ) {
            s = in.readHeaderLine();
            // The empty line that ends the header block stops the loop, leaving the socket
            // positioned at the first body byte.
            if (s.length() == 0)
                break;
            if (s.startsWith("HTTP/")) {
                // The code is the text between the first two spaces, or after the first one when
                // there is no reason phrase: "HTTP/1.1 206 Partial Content" gives 206. If parsing
                // fails, the status is left unchanged.
                try {
                    int n = s.indexOf(" ");
                    int m = s.indexOf(" ", n + 1);
                    if (m < 0)
                        m = s.length();
                    resp.setStatusCode(Integer.valueOf(s.substring(n + 1, m)));
                } catch (Exception ex) {
                }
            } else {
                // Only lines that split into exactly two parts are kept: "Content-Length: 1024"
                // gives name and value, while a value containing ": " gives three parts and is
                // skipped.
                String[] parts = s.split(": ");
                if (parts.length == 2) {
                    resp.addHeader(parts[0], parts[1]);
                }
            }
        }

        return resp;
    }

    private byte[] buildRequestBytes(URL url, HttpRequest request)
            throws URISyntaxException {
        // The request line names HTTP/1.0 and is followed by each request header in list order,
        // then defaults for Host and Connection when the caller set none.
        StringBuffer s = new StringBuffer(256);
        s.append("GET");
        s.append(" ");
        // An empty path asks for "/", and the query goes with the path.
        URI uri = url.toURI();
        s.append(uri.getRawPath().length() == 0 ? "/" : uri.getRawPath());
        if (uri.getRawQuery() != null)
            s.append("?" + uri.getRawQuery());
        s.append(" ");
        s.append("HTTP/1.0");
        s.append("\r\n");

        List<Header> headers = request.getHeaders();
        for (Header header : headers) {
            s.append(header.name);
            s.append(": ");
            s.append(header.value);
            s.append("\r\n");
        }

        if (request.getHeader("Host") == null) {
            s.append("Host: ");
            s.append(url.getHost());
            if (url.getPort() != -1)
                s.append(":" + url.getPort());
            s.append("\r\n");
        }

        if (request.getHeader("Connection") == null) {
            s.append("Connection: Keep-Alive\r\n");
        }

        s.append("\r\n");
        // getBytes() uses the platform default charset, which for this ASCII request line gives
        // the same bytes as US-ASCII.
        return s.toString().getBytes();
    }

    public HttpResponse execute(HttpRequest request) throws IOException, URISyntaxException {
        URL url = new URL(request.url);
        if (!this.rawSocket) {
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            List<Header> headers = request.getHeaders();
            for (Header header : headers) {
                connection.setRequestProperty(header.name, header.value);
            }
            // connect() only opens the link; the HttpResponse constructor then blocks on
            // getResponseCode until the status line arrives.
            connection.connect();
            return new HttpResponse(connection);
        } else {
            return requestRaw(url, request);
        }
    }

}
