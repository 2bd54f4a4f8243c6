/*
 * Checks LAN discovery: the SDK gets a random loopback Wi-Fi address and a connected Wi-Fi
 * network, is started, and is sent a connectivity broadcast once its receiver exists. A peer
 * socket on this machine's real IPv4 address announces itself on UDP port 21346 with a type 0
 * message and must get a type 1 answer carrying the device id. The announced user must then
 * appear, with its IMEI and IP, in the last non-empty list the SDK reports, and survive a round
 * trip through its JSON form.
 */
package com.brivanix.sdk;

import static com.brivanix.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.os.Looper;

import com.brivanix.sdk.SdkTestSupport.Recorder;
import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.api.DmWlanUser;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.udp.UdpMessage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkLanDiscoveryTest {

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.release();
    }

    /** This machine's first non-loopback IPv4 address: UDP drops loopback senders. */
    private static InetAddress machineAddress() throws Exception {
        // Takes the first match in the order the system lists interfaces and addresses; returns
        // null when every IPv4 address is loopback, which fails the test's assertNotNull.
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                    return a;
                }
            }
        }
        return null;
    }

    @Test
    public void lanUserIsDiscoveredAndAnswered() throws Exception {
        InetAddress peerAddress = machineAddress();
        assertNotNull("no non-loopback IPv4 address on this machine", peerAddress);
        // a loopback address of its own, so a parallel run of this test elsewhere on the machine
        // does not share the SDK's UDP port
        String sdkIp = "127.0." + (1 + new Random().nextInt(250)) + "." + (2 + new Random().nextInt(250));
        DmZapyaSDK sdk = SdkTestSupport.freshSdk();
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName(sdkIp));
        shadowOf(DmZapyaSDK.wifiManager()).setConnectionInfo(info);
        // A connected active network of type Wi-Fi, so discovery treats the device as on a Wi-Fi
        // LAN.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        Recorder rec = new Recorder();
        // Registered before start, so nothing the SDK reports while starting is missed.
        sdk.registerCallback(rec);
        sdk.start();
        assertTrue(await(() -> DmZapyaSDK.getConnectState() == DmConnectionState.STATE_IDLE, 10000));
        // the state turns idle just before discovery registers its connectivity receiver
        Intent changed = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Sending the broadcast before the receiver exists would deliver it to no one, so the test
        // first waits for a registered receiver.
        assertTrue(await(() -> shadowOf((Application) app).hasReceiverForIntent(changed), 10000));
        app.sendBroadcast(changed);
        // Runs main-looper work posted up to three seconds ahead in simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        String ip = peerAddress.getHostAddress();
        // The announcement payload: nickname, IMEI, IP and an empty package name.
        String me = new JSONObject().put("NICK", "lan peer").put("IMEI", "lan-1").put("IP", ip).put("PKG", "").toString();
        // The peer binds port 21346 on the real address and sends to the same port on the SDK's
        // address.
        try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress(peerAddress, 21346))) {
            peer.setSoTimeout(200);
            DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
            boolean answered = false;
            for (int i = 0; i < 50 && !answered; i++) {
                // The announcement is resent each pass, since datagrams sent before the SDK
                // listens are lost; 50 passes with a 200 ms receive timeout allow about 10
                // seconds.
                byte[] announce = new UdpMessage(0, me.getBytes()).toBytes();
                peer.send(new DatagramPacket(announce, announce.length, new InetSocketAddress(sdkIp, 21346)));
                try {
                    peer.receive(reply);
                    answered = true;
                } catch (java.net.SocketTimeoutException e) {
                    // Lets the SDK's main-looper work proceed before the next try.
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            assertTrue(answered);
            // Only the bytes actually received are parsed, not the whole 1024-byte buffer.
            UdpMessage answer = new UdpMessage(reply.getData(), reply.getLength());
            assertEquals(1, answer.getType());
            assertEquals(DmZapyaSDK.getDeviceId(), new JSONObject(new String(answer.getPayload())).getString("IMEI"));
        }
        // User lists are reported as whole snapshots, so the last one that is not empty is the
        // current view.
        assertTrue(await(() -> !rec.wlanUsers.isEmpty() && !rec.wlanUsers.get(rec.wlanUsers.size() - 1).isEmpty(), 5000));
        DmWlanUser found = rec.wlanUsers.get(rec.wlanUsers.size() - 1).get(0);
        assertEquals("lan-1", found.imei);
        assertEquals(ip, found.ip);
        // A user rebuilt from its own string form must be equal to it and hash the same, or the
        // set lookup fails.
        assertTrue(new HashSet<>(Collections.singletonList(found)).contains(DmWlanUser.fromJson(found.toString())));
    }
}
