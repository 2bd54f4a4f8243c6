/*
 * Opens a listening TCP channel and runs an AcceptThread that passes each accepted connection to a
 * weakly held SocketListener. Call open before start: stopped begins true and start does nothing
 * until open clears it. stop closes the channel, which ends the accept loop, and marks the
 * acceptor stopped so notifyClosed and handleAccepted no longer reach the listener.
 */
package com.brivanix.sdk.connection;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class ServerAcceptor {
    AcceptThread acceptThread;
    protected WeakReference<SocketListener> listener;
    protected int port;
    protected ServerSocketChannel serverChannel;
    protected boolean stopped = true;

    private boolean bindPort(int port) {
        boolean result = true;
        try {
            // Binds on all interfaces with a backlog of 1024; a failed bind returns false and
            // leaves the channel open for another try.
            this.serverChannel.socket().bind(new InetSocketAddress("0.0.0.0", port), 1024);
            return result;
        } catch (IOException e) {
            result = false;
            return false;
        }
    }

    final void notifyClosed() {
        SocketListener sl;
        if (listener != null) {
            sl = listener.get();
        } else {
            sl = null;
        }
        // Silent once stop has run, so a shutdown started by stop reports no onServerStopped.
        if (sl != null && !this.stopped) {
            sl.onServerStopped();
        }
    }

    public int getPort() {
        return this.port;
    }


    public synchronized void start(SocketListener l) {
        if (!stopped) {
            // The listener is replaced on every call, but a new thread starts only when none is
            // running.
            this.listener = new WeakReference<SocketListener>(l);
            if (acceptThread == null || !this.acceptThread.running) {
                this.acceptThread = new AcceptThread(this);
                this.acceptThread.start();
            }
        }
    }

    protected void handleAccepted(SocketChannel channel) {
        if (listener != null) {
            SocketListener sl = this.listener.get();
            if (sl != null) {
                // On onAccept the listener takes the channel; in every other case it is closed
                // here, so with no listener, a collected one or a stopped acceptor the connection
                // is dropped.
                if (!this.stopped) {
                    sl.onAccept(channel);
                    return;
                }
            }
            try {
                channel.close();
                return;
            } catch (IOException e) {
                return;
            }
        }
        try {
            channel.close();
        } catch (IOException e) {
        }
    }

    // Returns 0 when the fixed port 31637 was bound, the chosen port otherwise, -1 on failure.
    public int open() {
        this.stopped = false;
        this.port = 0;
        try {
            this.serverChannel = ServerSocketChannel.open();
            this.serverChannel.socket().setReuseAddress(true);
            if (bindPort(31637)) {
                return this.port;
            }
            // Port 0 asks the system for any free port, whose number is then read back.
            if (bindPort(0)) {
                this.port = this.serverChannel.socket().getLocalPort();
                return this.port;
            }
        } catch (IOException e) {
        }
        stop();
        return -1;
    }

    public synchronized void stop() {
        if (!this.stopped) {
            this.stopped = true;
            if (this.serverChannel != null) {
                try {
                    this.serverChannel.close();
                } catch (IOException e) {
                }
                this.serverChannel = null;
            }
            if (this.acceptThread != null) {
                this.acceptThread.interrupt();
                this.acceptThread = null;
            }
        }
    }
}
