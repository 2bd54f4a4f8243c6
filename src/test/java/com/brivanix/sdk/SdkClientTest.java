package com.brivanix.sdk;

import static com.brivanix.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;

import com.brivanix.sdk.SdkTestSupport.Recorder;
import com.brivanix.sdk.SdkTestSupport.TcpPeer;
import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.api.DmNetworkInfo;
import com.brivanix.sdk.api.DmSDKState;
import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.HotspotNameCodec;
import com.brivanix.sdk.connection.ControlPacketFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkClientTest {
    private DmZapyaSDK sdk;

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.release();
    }

    @Test
    public void joinsHotspotAndLogsInToItsHost() throws Exception {
        sdk = SdkTestSupport.freshSdk();
        Recorder rec = new Recorder();
        sdk.start();
        // The callback is registered only after the SDK has settled into idle.
        assertTrue(await(() -> DmZapyaSDK.getConnectState() == DmConnectionState.STATE_IDLE, 10000));
        sdk.registerCallback(rec);
        try (ServerSocket host = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            ScanResult scan = new ScanResult();
            // The SSID carries the host's port, which is how the SDK learns where to connect.
            scan.SSID = HotspotNameCodec.encodeName(host.getLocalPort(), "Host");
            scan.BSSID = "02:00:00:00:00:01";
            scan.capabilities = "[WPA2-PSK-CCMP][ESS]";
            DmNetworkInfo network = new DmNetworkInfo(scan);
            // the device's Wi-Fi lands on the hotspot with an address of this machine
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(scan.SSID);
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
            // The shadowed connection info is what the SDK reads to decide that it is on the
            // hotspot and which address it has.
            shadowOf(DmZapyaSDK.wifiManager()).setConnectionInfo(info);

            sdk.doGroupCommand(sdk.obtainJoinGroupCommand(network, "abcdefgh"));
            // Blocks until the SDK, following the join command, connects to the test's socket.
            TcpPeer peer = new TcpPeer(host.accept());
            // The login frame, type 5, carries the joining user as JSON; its IMEI must be this
            // device's id.
            DmUserHandle me = new DmUserHandle(new JSONObject(peer.expect(5)));
            assertEquals(DmZapyaSDK.getDeviceId(), me.getUserProfile().getImei());

            DmUserHandle hostUser = new DmUserHandle(new JSONObject(TcpPeer.user("host-1")));
            hostUser.setIpAddr("127.0.0.1");
            peer.send(ControlPacketFactory.createUserListPacket(true, 0, Collections.singletonList(hostUser), "127.0.0.2"));
            // Recorded user events read "kind:imei@ip"; kind 1 marks a user that arrived.
            assertTrue(await(() -> rec.userEvents.contains("1:host-1@127.0.0.1"), 10000));
            assertTrue(peer.expect(10).contains("ConfirmLogin"));
            assertTrue(await(() -> rec.states.contains(DmSDKState.STATE_WIFI_LINKED), 5000));
            assertEquals(DmConnectionState.STATE_WIFI_JOIN, DmZapyaSDK.getConnectState());
            // The user at the host's address is known to the SDK as the host.
            assertTrue(sdk.findUserByIpAddress("127.0.0.1").isHost());

            // losing the host's socket ends the group with ERROR_SOCKET_BROKEN
            peer.close();
            assertTrue(await(() -> rec.errors.contains(100) && DmZapyaSDK.getConnectState() == DmConnectionState.STATE_IDLE, 10000));
        }
    }
}
