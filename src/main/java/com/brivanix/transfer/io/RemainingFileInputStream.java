/*
 * A file input stream that tracks how many bytes are left to read. The count starts at the file
 * length when the stream is opened and drops on each three-argument read and each skip, and
 * CountingInputStream reads it to report unread bytes.
 */
package com.brivanix.transfer.io;

import com.brivanix.transfer.api.DmCompatibleFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class RemainingFileInputStream extends FileInputStream {
    /**
     * Only the three-argument read and skip update this count; when a read returns -1 it is reset
     * to 0.
     */
    long remaining = 0;

    public RemainingFileInputStream(File file) throws FileNotFoundException {
        super(file);
        this.remaining = file.length();
    }

    public RemainingFileInputStream(String path) throws FileNotFoundException {
        super(path);
        this.remaining = DmCompatibleFile.fromPath(path).length();
    }

    public long getRemaining() {
        return this.remaining;
    }

    @Override
    public int available() {
        // Returns the tracked count, narrowed to int, instead of asking the underlying file.
        return (int) this.remaining;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int n = super.read(buffer, byteOffset, byteCount);
        if (n == -1) {
            this.remaining = 0;
        } else {
            this.remaining -= n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        this.remaining -= skipped;
        return skipped;
    }
}
