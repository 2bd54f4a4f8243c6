/*
 * Runs the blocking accept loop for a ServerAcceptor, handing each accepted channel to
 * handleAccepted until the thread is interrupted or the server channel closes or fails; every exit
 * path calls notifyClosed and then stop on the owner.
 */
package com.brivanix.sdk.connection;

import java.nio.channels.SocketChannel;

class AcceptThread extends Thread {
    boolean running;
    final ServerAcceptor owner;

    AcceptThread(ServerAcceptor owner) {
        this.owner = owner;
    }

    @Override
    public void interrupt() {
        this.running = false;
        super.interrupt();
    }

    @Override
    public void run() {
        while (this.running) {
            try {
                // Reported through notifyClosed before stop, so the listener hears of it only
                // while the owner is not yet stopped.
                if (this.owner.serverChannel == null || !this.owner.serverChannel.isOpen()) {
                    this.owner.notifyClosed();
                    this.owner.stop();
                    return;
                }
                SocketChannel sock = this.owner.serverChannel.accept();
                if (sock != null) {
                    this.owner.handleAccepted(sock);

                }
            } catch (Exception e) {
                this.owner.notifyClosed();
                this.owner.stop();
                return;
            }
        }
        this.owner.notifyClosed();
        this.owner.stop();
    }

    @Override
    public void start() {
        this.running = true;
        super.start();
    }
}
