/*
 * A buffered input stream that can report how many bytes are still unread, counting both the bytes
 * held in its buffer and the bytes left in the wrapped stream.
 */
package com.brivanix.transfer.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountingInputStream extends BufferedInputStream {
    public CountingInputStream(InputStream in) {
        super(in);
    }

    public synchronized long remainingBytes() throws IOException {
        long remaining;
        if (this.in instanceof RemainingFileInputStream) {
            InputStream localIn = this.in;
            if (this.buf == null || localIn == null) {
                throw new IOException("BufferedInputStream is closed");
            }
            // The unread bytes are those buffered but not yet consumed (count minus pos) plus the
            // source's remaining count. E.g., count 8192, pos 1000 and 50000 remaining gives
            // 57192. Other sources fall back to available().
            remaining = (this.count + ((RemainingFileInputStream) localIn).getRemaining()) - this.pos;
        } else {
            remaining = available();
        }
        return remaining;
    }
}
