/*
 * Callbacks that ServerAcceptor and SocketConnection make for accepted channels, received packets
 * and closures.
 */
package com.brivanix.sdk.connection;

import java.nio.channels.SocketChannel;

public interface SocketListener {
    void onAccept(SocketChannel socketChannel);

    void onPacket(Packet packet, String peerAddr);

    void onServerStopped();

    void onSocketClosed(SocketConnection socketConnection);
}
