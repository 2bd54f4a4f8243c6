/*
 * Runs the SDK as a hotspot host under a shadowed Wi-Fi manager, with the tests acting as peers
 * that connect over TCP from different 127.0.0.x addresses. startHotspot builds a fresh SDK, waits
 * for idle, registers the recorder and starts a group, then reads the server port back from the
 * announced SSID. Peers log in with a type 5 frame and get a type 2 user list; the tests then
 * cover heartbeats, logout, raw and FSP messages both ways, user lookup, Wi-Fi restore on stop,
 * the four-peer limit and dropping a silent peer.
 */
package com.brivanix.sdk;

import static com.brivanix.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brivanix.sdk.SdkTestSupport.Recorder;
import com.brivanix.sdk.SdkTestSupport.ShadowApWifiManager;
import com.brivanix.sdk.SdkTestSupport.TcpPeer;
import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.api.DmFspMsg;
import com.brivanix.sdk.api.DmSDKState;
import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.api.ExtendConfig;
import com.brivanix.sdk.broadcast.HotspotNameCodec;
import com.brivanix.sdk.connection.Packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowApWifiManager.class)
public class SdkHotspotTest {
    private DmZapyaSDK sdk;
    /**
     * JUnit makes a new instance per test, so each test starts with an empty recorder.
     */
    private final Recorder rec = new Recorder();
    /** The server's port as the SSID tells it (0 = 31637); another process may hold 31637. */
    private int port;

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.release();
    }

    private void startHotspot() throws Exception {
        sdk = SdkTestSupport.freshSdk();
        sdk.start();
        assertTrue(await(() -> DmZapyaSDK.getConnectState() == DmConnectionState.STATE_IDLE, 10000));
        // Cleared so that states left by an earlier attempt in the retry loop cannot satisfy the
        // wait for STATE_WIFI_STARTED below.
        rec.states.clear();
        sdk.registerCallback(rec);
        sdk.doGroupCommand(sdk.obtainStartGroupCommand("abcdefgh", true, ExtendConfig.obtainExchangeConfig()));
        assertTrue(await(() -> rec.states.contains(DmSDKState.STATE_WIFI_STARTED), 15000));
        port = HotspotNameCodec.decodeName(sdk.getHotspotInfo().mSSID).port;
        port = port == 0 ? 31637 : port;
    }

    @Test
    public void startHotspotServesOnFixedPort() throws Exception {
        startHotspot();
        // another test run on this machine may hold 31637 for a moment: wait and retry
        for (int i = 0; i < 10 && port != 31637; i++) {
            SdkTestSupport.stopGroup(sdk);
            Thread.sleep(1000);
            startHotspot();
        }
        assertEquals(DmConnectionState.STATE_WIFI_START, DmZapyaSDK.getConnectState());
        assertEquals(31637, port);
        new TcpPeer("127.0.0.2", port).close();
    }

    /**
     * Logs a peer in and waits until the host reports it, returning the open connection for
     * further frames.
     */
    private TcpPeer login(String imei, String ip) throws Exception {
        TcpPeer peer = new TcpPeer(ip, port);
        peer.send(5, TcpPeer.user(imei));
        String list = peer.expect(2);
        // The reply text is the failure message, so a refused or odd list shows up in the test
        // report.
        assertTrue(list, list.contains("\"isGranted\":true") && list.contains(DmZapyaSDK.getDeviceId()));
        assertTrue(await(() -> rec.userEvents.contains("1:" + imei + "@" + ip), 5000));
        return peer;
    }

    @Test
    public void peerLogsInBeatsAndLogsOut() throws Exception {
        startHotspot();
        TcpPeer peer = login("peer-1", "127.0.0.2");
        String user = TcpPeer.user("peer-1");
        // A client heartbeat on type 10 must be answered by the host's own heartbeat on the same
        // type.
        peer.send(10, "{\"command\":\"ClientHeartBeat\",\"maxMissHeartBeat\":4,\"commandContent\":" + user + "}");
        assertTrue(peer.expect(10).contains("HostHeartBeat"));
        peer.send(10, "{\"command\":\"Logout\",\"commandContent\":" + user + "}");
        // Kind 2 marks a user that left; the host's own user is not among getAllUsers, so the
        // count drops to 0.
        assertTrue(await(() -> rec.userEvents.contains("2:peer-1@127.0.0.2"), 5000));
        assertEquals(0, sdk.getAllUsers().size());
    }

    @Test
    public void messagesTravelBothWays() throws Exception {
        startHotspot();
        TcpPeer peer = login("peer-2", "127.0.0.3");
        // Type 11 frames carry raw JSON; the recorder stores them as "text@sender ip".
        peer.send(11, "{\"json_msg_type\":1}");
        assertTrue(await(() -> rec.raw.contains("{\"json_msg_type\":1}@127.0.0.3"), 5000));
        sdk.sendRawMessage("{\"json_msg_type\":2}", "127.0.0.3");
        assertEquals("{\"json_msg_type\":2}", peer.expect(11));

        DmFspMsg msg = new DmFspMsg("MESSAGE", "127.0.0.1", "127.0.0.3");
        msg.setSubject("oneway-object");
        msg.appendBody(new JSONObject().put("tmsg", "up"));
        peer.send(7, msg.packetize());
        assertTrue(await(() -> rec.messages.size() == 1 && "up".equals(rec.messages.get(0).optString("tmsg")), 5000));
        // Raw messages are addressed by IP, FSP messages here by the peer's IMEI; the reply must
        // be an FSP frame destined for the peer's address.
        sdk.sendMessage(new JSONObject().put("tmsg", "down"), "peer-2");
        String fsp = peer.expect(7);
        assertTrue(fsp, fsp.startsWith("Protocol:FSP/0.1;Destination:127.0.0.3;") && fsp.contains("\"tmsg\":\"down\""));

        // a frame whose body comes in two segments is read whole
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // Writes a whole type 11 frame into memory to read it back in two pieces.
        new Packet(11, 0, "{\"json_msg_type\":3}".getBytes()).write(new DataOutputStream(frame));
        byte[] b = frame.toByteArray();
        // SequenceInputStream returns bytes from one stream per read, so a single read can stop 4
        // bytes short of the end; readFrom must keep reading until the 19-byte body is complete.
        Packet split = Packet.readFrom(new DataInputStream(new SequenceInputStream(
                new ByteArrayInputStream(b, 0, b.length - 4), new ByteArrayInputStream(b, b.length - 4, 4))));
        assertEquals("{\"json_msg_type\":3}", new String(split.getContent()));
    }

    @Test
    public void usersAreFoundByImeiAndAddress() throws Exception {
        startHotspot();
        TcpPeer peer = login("peer-3", "127.0.0.4");
        // a peer without an IMEI is no match for any other IMEI
        TcpPeer blank = login("", "127.0.0.5");
        assertEquals("127.0.0.4", sdk.findUserByImei("peer-3").getIpAddr());
        assertEquals("peer-3", sdk.findUserByIpAddress("127.0.0.4").getUserProfile().getImei());
        // An IP string passed as an IMEI must match no user.
        assertNull(sdk.findUserByImei("127.0.0.4"));
        // Two peers logged in and the host itself is not counted, so 2.
        assertEquals(2, sdk.getAllUsers().size());
        // Membership in a HashSet depends on a handle built from the same user JSON being equal
        // to, and hashing like, the one the SDK holds.
        assertTrue(new HashSet<>(sdk.getAllUsers()).contains(new DmUserHandle(new JSONObject(TcpPeer.user("peer-3")))));
        assertEquals(DmZapyaSDK.getDeviceId(), sdk.getLocalUser().getUserProfile().getImei());
        // the platform's placeholder MAC is not taken for the device's
        assertNotEquals("020000000000", sdk.getLocalUser().getUserProfile().getMac());
        peer.close();
        blank.close();
    }

    @Test
    public void stopGroupRestoresWifi() throws Exception {
        startHotspot();
        // Starting the hotspot turns station Wi-Fi off; stopping the group must turn it back on.
        assertFalse(DmZapyaSDK.wifiManager().isWifiEnabled());
        sdk.stopGroup();
        assertTrue(await(() -> DmZapyaSDK.getConnectState() == DmConnectionState.STATE_IDLE, 10000));
        assertTrue(rec.states.contains(DmSDKState.STATE_STOPPED));
        assertTrue(DmZapyaSDK.wifiManager().isWifiEnabled());
    }

    @Test
    public void fifthPeerIsRefusedWithReasonFive() throws Exception {
        startHotspot();
        List<TcpPeer> peers = new ArrayList<>();
        for (int i = 2; i <= 5; i++) {
            peers.add(login("full-" + i, "127.0.0." + i));
        }
        TcpPeer late = new TcpPeer("127.0.0.6", port);
        late.send(5, TcpPeer.user("full-6"));
        // The refusal arrives as a type 1 frame, with isGranted false and reason 5, and the user
        // count stays at 4.
        String refusal = late.expect(1);
        assertTrue(refusal, refusal.contains("\"isGranted\":false") && refusal.contains("\"reason\":5"));
        assertEquals(4, sdk.getAllUsers().size());
        for (TcpPeer peer : peers) {
            peer.close();
        }
    }

    @Test
    public void silentPeerIsDroppedAfterMissedBeats() throws Exception {
        startHotspot();
        // The peer logs in and then sends nothing, not even heartbeats.
        TcpPeer peer = login("quiet-1", "127.0.0.7");
        // ten-second heartbeat ticks: four without a beat drop the peer
        assertTrue(await(() -> rec.userEvents.contains("2:quiet-1@127.0.0.7"), 10000, 2000));
        assertEquals(0, sdk.getAllUsers().size());
        peer.close();
    }
}
