/*
 * Wraps one connected SocketChannel: attach configures the socket, setListener starts a ReadThread
 * that feeds received packets back through dispatchPacket, and write or handlePacket send data.
 * The listener is held weakly and hears onPacket and onSocketClosed only while the connection is
 * neither closed nor paused. close is idempotent and, by closing the socket and interrupting the
 * reader, ends the read loop.
 */
package com.brivanix.sdk.connection;

import com.brivanix.sdk.broadcast.DebugLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class SocketConnection {
    /**
     * Minimum send and receive buffer size that attach enforces; larger system values are kept.
     */
    public static int bufferSize = 8192;
    SocketChannel channel;
    private boolean closed;
    private boolean disconnected;
    private WeakReference<SocketListener> listener;
    private int localPort;
    private boolean paused;
    private ReadThread readThread;
    private String remoteAddress;
    public int missedBeats;
    public int retryLimit;
    private Socket socket;
    /**
     * The read timeout attach applies, where 0 means no timeout; if the socket does not report it
     * back, 90 seconds is used instead.
     */
    protected static int soTimeout = 0;

    public SocketConnection() {
        this.retryLimit = 4;
    }

    final void dispatchPacket(Packet packet) {
        SocketListener sl;
        if (listener != null) {
            sl = listener.get();
        } else {
            sl = null;
        }
        // Packets are dropped once closed or paused, and nothing in this class clears paused.
        if (sl != null && !this.closed && !this.paused) {
            sl.onPacket(packet, this.remoteAddress);
        }
    }

    final void notifyClosed() {
        SocketListener sl;
        if (listener != null) {
            sl = listener.get();
        } else {
            sl = null;
        }
        if (sl != null && !this.closed && !this.paused) {
            sl.onSocketClosed(this);
        }
    }

    public  int write(ByteBuffer buff) throws IOException {
        if (!this.closed) {
            while (true) {
                int bc = buff.remaining();
                if (bc <= 0) {
                    break;
                }
                bc = this.channel.write(buff);
            }
            // Returns the buffer's limit, which equals the bytes sent only when the position
            // started at 0; -1 means nothing was written because the connection is closed.
            return buff.limit();
        }
        return -1;
    }

    public String getRemoteAddress() {
        return this.remoteAddress;
    }

    protected void handlePacket(Packet packet) {
        try {
            packet.send(this);
        } catch (Exception e) {
            notifyClosed();
            close();
        }
    }

    protected synchronized void setListener(SocketListener l) {
        if (!this.closed) {
            // Only the first call on an open connection starts the reader; later calls just swap
            // the listener while it runs. attach must come first, since the reader uses channel.
            this.listener = new WeakReference(l);
            if (this.readThread != null) {
                if (this.readThread.running) {
                    return;
                }
            }
            this.readThread = new ReadThread(this);
            this.readThread.start();
        }
    }

    public void attach(SocketChannel newChannel, int localPort) throws SocketException {
        this.closed = false;
        this.channel = newChannel;
        this.socket = this.channel.socket();
        this.remoteAddress = this.socket.getInetAddress().getHostAddress();
        if (this.socket.getSoTimeout() != soTimeout) {
            this.socket.setSoTimeout(soTimeout);
            if (this.socket.getSoTimeout() != soTimeout) {
                this.socket.setSoTimeout(90000);
            }
        }
        if (this.socket.getSendBufferSize() < bufferSize) {
            this.socket.setSendBufferSize(bufferSize);
        }
        if (this.socket.getReceiveBufferSize() < bufferSize) {
            this.socket.setReceiveBufferSize(bufferSize);
        }
        // A linger of one second makes close wait up to that long to send queued data; no-delay
        // sends small frames without batching.
        this.socket.setSoLinger(true, 1);
        this.socket.setTcpNoDelay(true);
        // A port of 31637 matches the fixed port that ServerAcceptor.open reports as 0.
        this.localPort = localPort;
        // The fixed default port is stored as 0.
        if (this.localPort == 31637) {
            this.localPort = 0;
        }
    }

    public int getLocalPort() {
        return this.localPort;
    }

    public void markDisconnected() {
        this.disconnected = true;
        close();
    }

    public boolean isDisconnected() {
        return this.disconnected;
    }

    public synchronized void close() {
        if (this.channel != null) {
            if (!this.closed) {
                this.closed = true;
                DebugLog.logDebug("DmSocket", "channel is open :" + this.channel.isOpen());
                DebugLog.logDebug("DmSocket", "socket is closed :" + this.socket.isClosed());
                try {
                    // Closing the channel's socket closes the channel too, so a reader blocked in
                    // read fails out of its loop.
                    this.socket.close();
                } catch (Exception e) {
                }
                DebugLog.logDebug("DmSocket", "channel is open :" + this.channel.isOpen());
                DebugLog.logDebug("DmSocket", "socket is closed :" + this.socket.isClosed());
                if (this.readThread != null) {
                    this.readThread.interrupt();
                }
            }
        }
    }

    public void pause() {
        this.paused = true;
    }


}
