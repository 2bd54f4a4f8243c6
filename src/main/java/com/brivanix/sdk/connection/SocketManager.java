/*
 * Keeps the live SocketConnections in a copy-on-write list, so iteration works on a snapshot and
 * needs no locking while others add or remove. Lookups and removal by address compare against each
 * connection's remote address and stop at the first match.
 */
package com.brivanix.sdk.connection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SocketManager {
    private List<SocketConnection> sockets = new CopyOnWriteArrayList();

    public SocketManager() {
    }

    /**
     * address must not be null; with several connections to one address only the earliest added is
     * returned.
     */
    public SocketConnection findSocket(String address) {
        Iterator iterator = this.sockets.iterator();

        SocketConnection it;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            it = (SocketConnection) iterator.next();
        } while (!address.equals(it.getRemoteAddress()));

        return it;
    }

    public List<SocketConnection> getSockets() {
        return new ArrayList(this.sockets);
    }

    public void addSocket(SocketConnection socket) {
        this.sockets.add(socket);
    }

    public SocketConnection removeSocket(String address) {
        SocketConnection socket = null;
        Iterator it = this.sockets.iterator();
        while (it.hasNext()) {
            SocketConnection s = (SocketConnection) it.next();
            if (address.equals(s.getRemoteAddress())) {
                socket = s;
                break;
            }
        }
        if (socket != null) {
            this.sockets.remove(socket);
        }
        return socket;
    }

    public void closeAll() {
        // Each connection is closed before the list is emptied; listeners are not told, since
        // close does not call notifyClosed.
        for (SocketConnection socket : this.sockets) {
            socket.close();
        }
        this.sockets.clear();
    }

    public void removeSocketObject(SocketConnection socketConnection) {
        this.sockets.remove(socketConnection);
    }

    public void pauseAll() {
        for (SocketConnection socket : this.sockets) {
            socket.pause();
        }
    }

    public int size() {
        return this.sockets.size();
    }
}
