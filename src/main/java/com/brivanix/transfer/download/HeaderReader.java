/*
 * Reads HTTP header lines from a raw socket stream for HttpFetcher, pulling one byte at a time so
 * no body bytes are consumed.
 */
package com.brivanix.transfer.download;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class HeaderReader extends DataInputStream {
    final HttpFetcher owner;

    public HeaderReader(HttpFetcher owner, InputStream in) {
        super(in);
        this.owner = owner;
    }

    public String readHeaderLine() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int c;
        for (; ; ) {
            // Unbuffered single-byte reads stop exactly after the line's '\n', so the body stays
            // unread in the socket stream for HttpResponse.openStream.
            c = read();
            if (c < 0) {
                throw new IOException("Data truncated");
            }
            // '\r' bytes are dropped and '\n' ends the line, so "Host: x\r\n" yields "Host: x" and
            // a bare blank line yields "".
            if (c == '\n') {
                return new String(buffer.toByteArray(), "UTF-8");
            } else if (c != '\r')
                buffer.write(c);
        }
    }
}
