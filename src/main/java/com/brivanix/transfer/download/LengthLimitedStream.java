/*
 * Caps reads of a raw HTTP body at the response's Content-Length by counting the bytes returned
 * through read(byte[]). A negative limit passes reads through and counts them only.
 */
package com.brivanix.transfer.download;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class LengthLimitedStream extends FilterInputStream {
    final HttpResponse owner;
    private long bytesRead;
    private long limit;

    protected LengthLimitedStream(HttpResponse owner, InputStream in, long limit) {
        super(in);
        this.owner = owner;
        this.limit = limit;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int n;
        if (this.limit >= 0) {
            // Once the count reaches the limit, -1 is returned without touching the socket, even
            // if more bytes remain there.
            if (bytesRead >= this.limit)
                return -1;
            int len = buffer.length;
            // With limit 5000 and a 2048-byte buffer, the reads ask for 2048, 2048, then 904
            // bytes, and the next call returns -1.
            if (len + bytesRead > this.limit) {
                len = (int) (this.limit - bytesRead);
            }
            n = in.read(buffer, 0, len);
        } else {
            n = in.read(buffer);
        }
        bytesRead += n;
        return n;
    }

}
