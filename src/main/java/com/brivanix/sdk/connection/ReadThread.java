/*
 * Reads frames from a SocketConnection's channel on its own thread: a 24-byte header into a reused
 * direct buffer, then a body of the announced length, passing each complete packet to
 * dispatchPacket. End of stream, a short read, an oversized length or any exception calls
 * notifyClosed and close on the owner and ends the thread.
 */
package com.brivanix.sdk.connection;

import com.brivanix.sdk.broadcast.DebugLog;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

class ReadThread extends Thread {
    private ByteBuffer headerBuffer = ByteBuffer.allocateDirect(Packet.headerSize);
    boolean running;
    final SocketConnection owner;

    public ReadThread(SocketConnection owner) {
        super("R-T");
        this.owner = owner;
    }

    /**
     * Returns the buffer's limit once it is full, or -1 as soon as the channel reports end of
     * stream, even after a partial read.
     */
    private int readFully(ByteBuffer buff) throws IOException {
        while (buff.remaining() > 0) {
            if (owner.channel.read(buff) == -1) {
                return -1;
            }
        }
        return buff.limit();
    }

    @Override
    public void interrupt() {
        // Interrupting a thread blocked in a channel read closes the channel and makes read throw,
        // which lands in the catch below; when close() caused it, closed is already set so
        // notifyClosed stays silent.
        running = false;
        super.interrupt();
    }

    @Override
    public void run() {
        while (running) {
            byte[] content = null;
            try {
                ((Buffer) headerBuffer).clear();
                int wishSize = Packet.headerSize;
                int readSize = readFully(headerBuffer);
                if (readSize != wishSize) {
                    DebugLog.logDebug("DmSocket", "wish " + wishSize + " read " + readSize);
                    owner.notifyClosed();
                    owner.close();
                    return;
                }
                Packet packet = Packet.parseBuffer(headerBuffer);
                if (packet.getBodyLength() > 4194304) {
                    DebugLog.logDebug("DmSocket", "packet size is huge, this socket is broken maybe.");
                    owner.notifyClosed();
                    owner.close();
                    return;
                }
                // A negative length is neither rejected nor read, so that packet is dispatched
                // with null content, as is a zero-length one.
                if (packet.getBodyLength() > 0) {
                    ByteBuffer contentBuff = ByteBuffer.allocate(packet.getBodyLength());
                    readSize = readFully(contentBuff);
                    int wishReadSize = packet.getBodyLength();
                    if (readSize != wishReadSize) {
                        DebugLog.logDebug("DmSocket", "wish " + wishReadSize + " read " + readSize);
                        owner.notifyClosed();
                        owner.close();
                        return;
                    }
                    ((Buffer) contentBuff).rewind();
                    // contentBuff is heap-allocated, so array() returns exactly the bodyLength
                    // bytes read.
                    packet.setContent(contentBuff.array());
                }
                DebugLog.logDebug("DmSocket", "has packet received");
                owner.dispatchPacket(packet);
            } catch (Exception e) {
                DebugLog.logDebug("DmSocket", "socket read exception " + e);
                owner.notifyClosed();
                owner.close();
                return;
            }
        }
        DebugLog.logDebug("DmSocket", "read thread exit");
    }

    @Override
    public void start() {
        this.running = true;
        super.start();
    }
}
