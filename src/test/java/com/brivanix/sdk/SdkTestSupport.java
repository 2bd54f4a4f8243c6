package com.brivanix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;
import android.os.Looper;

import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.api.DmSDKState;
import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmWlanUser;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.api.DmZapyaSDKCallback;
import com.brivanix.sdk.broadcast.LocalPrefs;
import com.brivanix.sdk.connection.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Test helpers for the SDK: a fresh singleton on this test's application, a callback that records
 * events, and a TCP peer speaking the SDK's frames. Other parts' tests may use them too.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /** WifiManager whose hotspot is the device's: reports the AP state set here (13 = enabled). */
    @Implements(WifiManager.class)
    public static class ShadowApWifiManager extends ShadowWifiManager {
        public static volatile int apState = 13;

        @Implementation
        protected int getWifiApState() {
            return apState;
        }
    }

    /**
     * Releases what an earlier test left (freeing port 31637) and builds the SDK on this test's
     * application, with the hotspot address pointed at this machine.
     */
    public static DmZapyaSDK freshSdk() throws Exception {
        release();
        System.setProperty("brivanix.hotspot.ip", "127.0.0.1");
        ShadowApWifiManager.apState = 13;
        DmZapyaSDK.setConext(RuntimeEnvironment.getApplication());
        return DmZapyaSDK.getInstance();
    }

    /**
     * Stops the group and the SDK this test started and drops the SDK's singletons, so that a
     * later test (of any part) builds them afresh on its own application. The in-process broadcast
     * bus stays: the transfer layer keeps its receivers there.
     */
    public static void release() throws Exception {
        DmZapyaSDK old = DmZapyaSDK.getWeakInstance();
        if (old != null && DmZapyaSDK.getContext() == RuntimeEnvironment.getApplication()) {
            try {
                stopGroup(old);
                old.stop();
                await(() -> DmZapyaSDK.getConnectState() == DmConnectionState.STATE_INIT, 10000);
            } catch (IllegalStateException e) {
                // An SDK the app started in an earlier test, whose thread died on a receiver call
                // made between tests: there is nothing left to stop.
            }
        }
        for (Class<?> c : new Class<?>[] {DmZapyaSDK.class, LocalPrefs.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds; false after timeoutMs. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        return await(condition, timeoutMs, 0);
    }

    /** As await, moving the clock on by tickMs each round (for the SDK's own delayed queues). */
    public static boolean await(BooleanSupplier condition, long timeoutMs, long tickMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tickMs));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Stops the group (if any) and waits for IDLE, so the next test finds port 31637 free. */
    public static void stopGroup(DmZapyaSDK sdk) {
        if (sdk != null && DmZapyaSDK.getConnectState() != DmConnectionState.STATE_IDLE
                && DmZapyaSDK.getConnectState() != DmConnectionState.STATE_INIT) {
            sdk.stopGroup();
            await(() -> DmZapyaSDK.getConnectState() == DmConnectionState.STATE_IDLE, 10000);
        }
    }

    public static class Recorder extends DmZapyaSDKCallback {
        public final List<DmSDKState> states = new CopyOnWriteArrayList<>();
        public final List<String> userEvents = new CopyOnWriteArrayList<>();
        public final List<String> raw = new CopyOnWriteArrayList<>();
        public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
        public final List<Integer> errors = new CopyOnWriteArrayList<>();
        public final List<List<DmWlanUser>> wlanUsers = new CopyOnWriteArrayList<>();

        @Override
        public void sdkStateChanged(int num, DmSDKState state) {
            states.add(state);
        }

        @Override
        public void userUpdate(DmUserHandle user, int reason) {
            userEvents.add(reason + ":" + user.getUserProfile().getImei() + "@" + user.getIpAddr());
        }

        @Override
        public void rawMessage(String text, String from) {
            raw.add(text + "@" + from);
        }

        @Override
        public void message(JSONObject msg) {
            messages.add(msg);
        }

        @Override
        public void wlanUserUpdate(List<DmWlanUser> list) {
            wlanUsers.add(list);
        }

        @Override
        public void errorReport(int code) {
            errors.add(code);
        }
    }

    /** A peer on this machine speaking the SDK's 24-byte framed TCP protocol. */
    public static class TcpPeer {
        public Socket socket = new Socket();
        private DataInputStream in;
        private DataOutputStream out;

        public TcpPeer(String localAddress, int port) throws IOException {
            socket.bind(new InetSocketAddress(InetAddress.getByName(localAddress), 0));
            socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        public TcpPeer(Socket accepted) throws IOException {
            socket = accepted;
            in = new DataInputStream(accepted.getInputStream());
            out = new DataOutputStream(accepted.getOutputStream());
            accepted.setSoTimeout(10000);
        }

        public void send(int type, String body) {
            send(new Packet(type, 0, body.getBytes()));
        }

        public void send(Packet packet) {
            packet.write(out);
        }

        /** Reads frames until one of the given type arrives; returns its body. */
        public String expect(int type) throws IOException {
            while (true) {
                Packet packet = Packet.readFrom(in);
                if (packet.getType() == type) {
                    return new String(packet.getContent());
                }
            }
        }

        /** A login user (type 5 body) with the given imei. */
        public static String user(String imei) throws Exception {
            JSONObject profile = new JSONObject().put("imei", imei).put("displayName", "")
                    .put("osType", "Android 14");
            return new JSONObject().put("userProfile", profile.toString()).put("ipAddr", "")
                    .put("httpPort", 0).toString();
        }

        public void close() throws IOException {
            socket.close();
        }
    }
}
