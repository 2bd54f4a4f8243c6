/*
 * Runs LAN peer discovery over a UDP socket bound to the Wi-Fi address on port 21346. All
 * lifecycle work goes through handleMessage on the given looper: 1 builds the socket and starts
 * sender and receiver threads, 2 tears them down, 100/101 toggle advertising, 102 is a 10 s
 * peer-expiry sweep, 103 handles screen-on, and 104/105 pause and resume. onPacket acks and
 * dedupes type-2 packets, clears pending acks on type 3, and passes announcements to UserRegistry,
 * telling the UserListener when peers change. Nothing runs until start, because handleMessage
 * ignores messages while not started.
 */
package com.brivanix.sdk.udp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.brivanix.sdk.api.DmBaseProfile;
import com.brivanix.sdk.connection.ControlPacketFactory;
import com.brivanix.sdk.connection.ControlPacketFactory.InviteResponse;
import com.brivanix.sdk.connection.Packet;
import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.sdk.broadcast.WifiUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import org.json.JSONException;

public class WlanManager implements Handler.Callback, PacketListener {
    private boolean started;
    private Context context;
    /**
     * Package-visible so ConnectivityReceiver can post socket messages; handleMessage runs on the
     * looper passed to the constructor.
     */
    Handler handler;
    /**
     * Guards udpSender, so getSender callers see it either set or cleared.
     */
    private Object lock;
    ConnectivityManager connectivityManager;
    private UdpSender udpSender;
    private UdpReceiver udpReceiver;
    private DatagramSocket socket = null;
    private UserRegistry userRegistry;
    private boolean socketReady;
    /**
     * After five failed binds in a row no retry is scheduled; a successful bind resets it.
     */
    private int retryCount = 0;
    private String localIp;
    private UserListener listener;
    private PacketDeduper dedupFilter;
    private BroadcastReceiver connectReceiver;
    /**
     * Bit 1 means advertising was requested and bit 2 means paused; isAdvertising needs exactly 1,
     * so a pause suppresses advertising without losing the request.
     */
    private int flags;

    public WlanManager(Context context, Looper looper, UserListener listener) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        this.handler = new Handler(looper, this);
        this.lock = new Object();
        this.userRegistry = new UserRegistry();
        this.listener = listener;
        this.dedupFilter = new PacketDeduper(this);
        this.connectReceiver = new ConnectivityReceiver(this);
    }

    // builds an acknowledge message (type 3) for the given sequence
    private UdpMessage buildAck(String to, long seq) {
        UdpMessage packet = new UdpMessage(3, null);
        packet.setSequence(seq);
        packet.setAddress(to);
        return packet;
    }

    /**
     * Uses enqueueFirst rather than enqueue; does nothing while the socket is down.
     */
    private void sendPacket(UdpMessage m) {
        UdpSender sender = getSender();
        if (sender != null) {
            sender.enqueueFirst(m);
        }
    }

    private void handleControlPacket(UdpMessage message) {
        boolean updated = false;
        if (message.getType() == 0) {
            // answer a broadcast with our own user info (type 1)
            UdpSender sender = getSender();
            if (sender != null) {
                UdpMessage m = new UdpMessage(
                        1,
                        this.userRegistry.getLocalBytes());
                m.setAddress(message.getAddress());
                sender.enqueue(m);
            }
            // The broadcaster is recorded too, so a peer is learned whether it broadcasts (0) or
            // replies (1).
            updated = this.userRegistry.addOrUpdateUser(new String(message.getPayload()));
        } else if (message.getType() == 1) {
            updated = this.userRegistry.addOrUpdateUser(new String(message.getPayload()));
        } else if (message.getType() == 4) {
            // Type 4 removes the sender's entry.
            updated= this.userRegistry.removeUserByJson(new String(message.getPayload()));
        }

        // The listener gets a fresh copy only when the table changed; other types are ignored.
        if (updated) {
            this.listener.onUserListChanged(this.userRegistry.getUsers());
        }
    }

    /**
     * The payload holds a serialized Packet: type 12 reports a peer added, and type 1 or 2 with
     * priority 12 is an invite response. Parse errors are swallowed, so one bad datagram does not
     * reach the receiver thread.
     */
    private void handleProfilePacket(UdpMessage message) {
        ByteArrayInputStream bais = new ByteArrayInputStream(message.getPayload());
        DataInputStream in = new DataInputStream(bais);
        try {
            Packet packet = Packet.readFrom(in);
            if (packet.getType() == 12) {
                this.listener.onUserAdded(ControlPacketFactory.parseWlanUser(packet));
            } else if ((packet.getType() == 2 ||
                    packet.getType() == 1)
                    && packet.getPriority() == 12) {
                InviteResponse ir = ControlPacketFactory.parseInviteResponse(packet);
                this.listener.onUserStateChanged(ir.user, ir.granted);
            }
        } catch (Exception ignore) {
        } finally {
            try {
                in.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Interrupts the worker threads before closing the socket. It then forgets the IP, empties the
     * peers (notifying only if some existed) and resets the duplicate filter, so sequence numbers
     * from a new session are not rejected.
     */
    private void stopSocket() {
        this.socketReady = false;
        synchronized (this.lock) {
            if (this.udpSender != null) {
                this.udpSender.interrupt();
                this.udpSender = null;
            }
        }
        if (this.udpReceiver != null) {
            this.udpReceiver.interrupt();
            this.udpReceiver = null;
        }
        if (this.socket != null) {
            if (!this.socket.isClosed())
                this.socket.close();
        }
        this.localIp = null;
        if (this.userRegistry.clearUsers()) {
            this.listener.onUserListChanged(this.userRegistry.getUsers());
        }
        this.dedupFilter.clear();
    }

    private UdpSender getSender() {
        synchronized (this.lock) {
            return this.udpSender;
        }
    }

    /**
     * An existing socket is stopped and given 300 ms before the same port is bound again.
     */
    private void createSocket() {
        if (!this.started)
            return;

        if (this.socketReady) {
            stopSocket();
            try {
                Thread.sleep(300);
            } catch (Exception ignore) {
            }
        }

        try {
            this.localIp = WifiUtils.getWifiIpAddress();
            // No Wi-Fi address yet: retry in 3 s, replacing any pending 1 so only one retry waits.
            if (TextUtils.isEmpty(this.localIp)) {
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 3000);
                return;
            } else {
                this.userRegistry.setLocalIp(localIp);
            }

            try {
                // Incremented before binding: the first failure leaves 1, and the fifth leaves 5,
                // which stops retries.
                this.retryCount++;
                this.socket = bindSocket();
                this.retryCount = 0;
            } catch (Exception e) {
                DebugLog.logError("DmWlanService", "createSocket:" + e.getMessage());
                if (this.retryCount < 5) {
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 3000);
                }
            }

            // After a failed bind the field keeps its earlier value, null or a socket stopSocket
            // closed, so both cases end here.
            if (this.socket == null || this.socket.isClosed()) {
                DebugLog.logError("DmWlanService", "cannot create udp socket");
                return;
            }

            this.socketReady = true;

            // The sender is enabled and the expiry sweep armed only while isAdvertising holds.
            this.udpSender = new UdpSender(this.socket, this.localIp, this.userRegistry);
            this.udpSender.start();
            if (isAdvertising()) {
                this.udpSender.enable();
                this.handler.sendEmptyMessageDelayed(102, 10000);
            }
            this.udpReceiver = new UdpReceiver(this.socket, this);
            this.udpReceiver.start();
        } catch (Exception e) {
            DebugLog.logError("DmWlanService", "createSocketThread", e);
        }
    }

    /**
     * Created unbound so address reuse and broadcast can be set before binding; on failure the
     * socket is closed before rethrowing.
     */
    private DatagramSocket bindSocket() throws SocketException {
        DatagramSocket s = new DatagramSocket(null);
        try {
            s.setReuseAddress(true);
            s.setBroadcast(true);
            s.bind(new InetSocketAddress(localIp, 21346));
        } catch (SocketException e) {
            s.close();
            throw e;
        }
        return s;
    }

    // advertising only while the advertise flag (1) is set and not paused (2)
    private boolean isAdvertising() {
        // An exact match, not a bit test: 3 (advertising and paused), 0 and 2 all give false.
        return this.flags == 1;
    }

    /**
     * Only registers for connectivity and screen-on broadcasts; the socket is built once a message
     * 1 arrives, such as the one the receiver posts when Wi-Fi is active.
     */
    public void start() {
        if (this.started)
            return;
        this.started = true;
        IntentFilter f = new IntentFilter();
        f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        f.addAction(Intent.ACTION_SCREEN_ON);
        this.context.registerReceiver(this.connectReceiver, f);
    }

    public void setProfile(DmBaseProfile profile) {
        this.userRegistry.setLocalProfile(profile);
    }

    /**
     * Sends an invite request as an acked type-2 message; nothing is sent while the socket is
     * down.
     */
    public void sendUserInfo(String to) {
        UdpSender sender = getSender();
        if (sender != null) {
            Packet packet = ControlPacketFactory.createInviteRequestPacket(this.userRegistry.getLocalUser());
            UdpMessage m = new UdpMessage(2, null);
            m.setAddress(to);
            m.setPacket(packet);
            sender.enqueue(m);
        }
    }

    public void setGroupInfo(String groupIp, int grpCmsPort) {
        this.userRegistry.setLocalGroupInfo(groupIp, grpCmsPort);
    }

    /**
     * Same path with an invite response; a JSON failure while building the packet is only printed.
     */
    public void sendProfile(String to, boolean accepted, int status) {
        UdpSender sender = getSender();
        if (sender != null) {
            try {
                Packet packet = ControlPacketFactory.createInviteResponsePacket(this.userRegistry.getLocalUser(), accepted, status);
                UdpMessage m = new UdpMessage(2, null);
                m.setAddress(to);
                m.setPacket(packet);
                sender.enqueue(m);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPacket(DatagramPacket dp, byte[] data) {
        // Loopback and our own address are dropped, so our own broadcasts never count as peers.
        String ip = dp.getAddress().getHostAddress();
        if (dp.getAddress().isLoopbackAddress()) {
            return;
        } else if (ip.equals(this.localIp)) {
            return;
        }
        UdpMessage packet = new UdpMessage(data, dp.getLength());
        packet.setAddress(ip);
        // Messages that fail isValid are discarded before any reply.
        if (!packet.isValid()) {
            return;
        }

        if (packet.getType() == 2) {
            // Acked before the duplicate check, so a sender that retransmits gets an ack for every
            // copy.
            UdpMessage m = buildAck(ip, packet.getSequence());
            sendPacket(m);
            if (this.dedupFilter.isNewPacket(ip, packet.getSequence())) {
                handleProfilePacket(packet);
            } else {
                DebugLog.logDebug("DmWlanService", "throw duplicate packet");
            }
        } else if (packet.getType() == 3) {
            UdpSender sender = getSender();
            if (sender != null) {
                // Type 3 is an ack: the sender stops waiting on that sequence.
                sender.removeWaitAck(packet.getSequence());
            }
        } else {
            handleControlPacket(packet);
        }
    }

    /**
     * Clearing all queued messages first keeps a pending create or sweep from running after
     * teardown.
     */
    public void stop() {
        if (!this.started)
            return;

        this.started = false;
        this.handler.removeCallbacksAndMessages(null);
        this.context.unregisterReceiver(this.connectReceiver);
        stopSocket();
    }

    /**
     * Advertising and pause changes go through the handler, so flags and the sender are touched
     * only on the looper thread.
     */
    public void startAdvertising() {
        this.handler.sendEmptyMessage(100);
    }

    public void stopAdvertising() {
        this.handler.sendEmptyMessage(101);
    }

    public void suspend() {
        this.handler.sendEmptyMessage(104);
    }

    public void resume() {
        this.handler.sendEmptyMessage(105);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Messages posted before start or after stop are consumed without effect.
        if (!this.started)
            return true;

        switch (message.what) {
            case 1: // create socket
                createSocket();
                break;
            case 2: // destroy socket
                stopSocket();
                break;
            case 100: { // start advertising
                // Starting to advertise empties the peer table and notifies even when the list was
                // already empty.
                this.userRegistry.clearUsers();
                this.listener.onUserListChanged(this.userRegistry.getUsers());
                this.flags |= 1;
                UdpSender sender = getSender();
                if (sender != null && isAdvertising()) {
                    sender.enable();
                    this.handler.sendEmptyMessageDelayed(102, 10000);
                }
                break;
            }
            case 101: { // stop advertising
                this.flags &= ~1;
                UdpSender sender = getSender();
                if (sender != null) {
                    sender.disable();
                }
                break;
            }
            case 102: { // expire stale users
                if (isAdvertising()) {
                    // The sweep reschedules itself every 10 s while advertising and lapses once
                    // advertising stops or pauses.
                    this.handler.sendEmptyMessageDelayed(102, 10000);
                    if (this.userRegistry.expireUsers()) {
                        this.listener.onUserListChanged(this.userRegistry.getUsers());
                    }
                }
                break;
            }
            case 103: { // screen on
                UdpSender sender = getSender();
                if (sender != null && isAdvertising()) {
                    sender.enable();
                    // Re-enables sending and re-arms the sweep only when advertising and a socket
                    // exists.
                    this.handler.sendEmptyMessageDelayed(102, 10000);
                }
                break;
            }
            case 104: { // pause
                // Bit 1 is kept, so resume (105) re-enables only if advertising was requested.
                this.flags |= 2;
                UdpSender sender = getSender();
                if (sender != null) {
                    sender.disable();
                }
                break;
            }
            case 105: { // resume
                this.flags &= ~2;
                UdpSender sender = getSender();
                if (sender != null) {
                    if (isAdvertising()) {
                        sender.enable();
                        this.handler.sendEmptyMessageDelayed(102, 10000);
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
        return true;
    }

}
