/*
 * Runs a repeating 10-second tick on the given looper to detect lost peers. start arms the first
 * tick, and each tick re-arms the next while running; stop clears the flag and removes any pending
 * tick. A host bumps each peer socket's missedBeats and reports those at or over their retryLimit.
 * A client counts its own misses and either asks the listener to send a heartbeat or, after four,
 * reports a null peer. resetPeer and resetMissCount zero the counters when a beat arrives.
 */
package com.brivanix.sdk.connection;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Iterator;

public class HeartBeatMonitor implements Handler.Callback {

    private int maxMissCount;
    private int missCount;
    private boolean isRunning;
    private boolean isHost;
    private Handler handler;
    private HeartBeatMonitor.HeartBeatListener listener;
    private SocketManager peers;

    public HeartBeatMonitor(SocketManager socketManager, Looper looper, HeartBeatMonitor.HeartBeatListener heartBeatListener) {
        this.handler = new Handler(looper, this);
        this.listener = heartBeatListener;
        this.peers = socketManager;
    }

    public void stop() {
        this.isRunning = false;
        this.handler.removeMessages(5000);
    }

    /**
     * The per-peer miss counter is kept in missedBeats, so zeroing it records a beat from that
     * peer.
     */
    public void resetPeer(String key) {
        SocketConnection socket = this.peers.findSocket(key);
        if(socket != null) {
            socket.missedBeats = 0;
        }

    }

    public void start(boolean host) {
        this.isHost = host;
        this.missCount = 0;
        this.maxMissCount = 4;
        this.isRunning = true;
        // Removing any pending tick first keeps a repeated start from running two tick chains.
        this.handler.removeMessages(5000);
        this.handler.sendEmptyMessageDelayed(5000, 10000L);
    }

    public void resetMissCount() {
        this.missCount = 0;
    }

    @Override
    public boolean handleMessage(Message message) {
        if(this.isRunning) {
            // The next tick is armed before the checks, so ticks continue after a loss is
            // reported, and the same peer is reported again on each later tick until its counter
            // is reset.
            this.handler.sendEmptyMessageDelayed(5000, 10000L);
            // the host counts missed beats per peer, a client counts its own
            if(this.isHost) {
                Iterator<SocketConnection> iterator = this.peers.getSockets().iterator();

                while(iterator.hasNext()) {
                    SocketConnection socket = iterator.next();
                    ++socket.missedBeats;
                    if(socket.missedBeats >= socket.retryLimit) {
                        this.listener.onPeerMissed(socket);
                    }
                }
            } else {
                ++this.missCount;
                // With no resets, ticks one to three send heartbeats and the fourth tick, about 40
                // seconds after start, reports the loss.
                if(this.missCount >= this.maxMissCount) {
                    this.listener.onPeerMissed(null);
                } else {
                    this.listener.onHeartBeatSend();
                }
            }
        }

        return true;
    }

    public interface HeartBeatListener {

        void onPeerMissed(SocketConnection socket);

        void onHeartBeatSend();
    }

}
