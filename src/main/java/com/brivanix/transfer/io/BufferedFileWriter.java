/*
 * Collects small writes in an in-memory buffer and passes them to a file output stream in larger
 * blocks. Each block that reaches the stream is also reported to an optional callback, together
 * with a tag the caller supplies. The constructor picks one of three ways to open the file,
 * depending on the requested start offset and the file's current length. write either copies into
 * the buffer or, for a block at least as large as the buffer, flushes what is pending and writes
 * the block directly, so bytes reach the stream in call order. flush and close push out pending
 * bytes, and close closes the stream even if that flush throws.
 */
package com.brivanix.transfer.io;

import com.brivanix.transfer.api.DmFileOutputStreamHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BufferedFileWriter {
    private FileOutputStream output;
    protected byte[] buffer;
    private WriteCallback callback;
    private Object callbackTag;
    private byte[] scratch;
    /**
     * Number of bytes at the front of buffer not yet written to the stream; after each buffered
     * write it stays below buffer.length.
     */
    protected int pending;

    public BufferedFileWriter(File file, int size, long seekTo, WriteCallback callback, Object callbackTag) throws FileNotFoundException {
        this.output = null;
        this.scratch = new byte[8];
        // Offset 0 or an empty file uses the plain open. An offset inside the file (length greater
        // than seekTo) uses the offset overload, and an offset at or past the end uses the boolean
        // overload. E.g., for a 100-byte file, seekTo 40 takes the second branch, while seekTo 100
        // or 250 takes the third.
        if (seekTo == 0 || file.length() == 0) {
            this.output = DmFileOutputStreamHelper.fromFile(file);
        } else if (file.length() > seekTo) {
            this.output = DmFileOutputStreamHelper.fromFile(file, seekTo);
        } else {
            this.output = DmFileOutputStreamHelper.fromFile(file, true);
        }
        // A size of zero or less falls back to an 8192-byte buffer.
        this.buffer = new byte[(size <= 0 ? 8192 : size)];
        this.callback = callback;
        this.callbackTag = callbackTag;
    }

    /**
     * The callback sees the same region only after the stream write returns. pending is reset only
     * after both calls return, so if the stream write throws, the bytes stay pending.
     */
    private void flushBuffer() throws IOException {
        if (this.pending > 0) {
            this.output.write(this.buffer, 0, this.pending);
            if (this.callback != null) {
                this.callback.onWrite(this.callbackTag, this.buffer, 0, this.pending);
            }
            this.pending = 0;
        }
    }

    private void ensureOpen() throws IOException {
        if (this.buffer == null) {
            throw new IOException("RandomAccessFile is closed");
        }
    }

    public synchronized void write(byte[] buffer, int offset, int count) throws IOException {
        ensureOpen();
        if (buffer == null) {
            throw new NullPointerException("buffer == null");
        } else if (count >= this.buffer.length) {
            flushBuffer();
            this.output.write(buffer, offset, count);
            if (this.callback != null) {
                this.callback.onWrite(this.callbackTag, buffer, offset, count);
            }
        } else if (offset < 0 || offset > buffer.length - count) {
            throw new ArrayIndexOutOfBoundsException("Offset out of bounds: " + offset);
        } else if (count < 0) {
            throw new ArrayIndexOutOfBoundsException("Length out of bounds: " + count);
        } else {
            // Flushes when the block would exactly fill the buffer or overflow it. E.g., with an
            // 8192-byte buffer, 8000 pending and a 192-byte write, 192 >= 192 triggers a flush,
            // and pending then becomes 192.
            if (count >= this.buffer.length - this.pending) {
                flushBuffer();
            }
            System.arraycopy(buffer, offset, this.buffer, this.pending, count);
            this.pending = count + this.pending;
        }
    }

    public synchronized void close() throws IOException {
        try {
            flushBuffer();
        } finally {
            this.output.close();
        }
    }

    public synchronized void flush() throws IOException {
        ensureOpen();
        flushBuffer();
    }

    /**
     * Receives each block written to the stream along with the constructor's tag. data may be the
     * internal buffer, which is reused once the call returns, so an implementation must copy any
     * bytes it keeps.
     */
    public interface WriteCallback {
        void onWrite(Object tag, byte[] data, int offset, int count);
    }
}
