/*
 * Drives the SDK's Wi-Fi Direct paths under Robolectric with a WifiP2pManager shadow whose static
 * fields both script the system's replies and count the SDK's calls. Each test brings the SDK to
 * IDLE, registers a Recorder, and issues a group command. Inside await's polling loop it then
 * plays the system's part: it sends peer and connection broadcasts and fills in group or
 * connection info once the shadow has counted a createGroup or connect. The owner test expects
 * P2P_STARTED with the group's network name as the SSID. The join test expects the SDK to reach a
 * loopback ServerSocket named in the scanned SSID, send its login frame, and become linked once a
 * user list comes back. setUp resets only the name and the counters; peers, connectionInfo and
 * group keep earlier values unless a test sets them.
 */
package com.brivanix.sdk;

import static com.brivanix.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;

import com.brivanix.sdk.SdkTestSupport.Recorder;
import com.brivanix.sdk.SdkTestSupport.TcpPeer;
import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.api.DmNetworkInfo;
import com.brivanix.sdk.api.DmSDKState;
import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.api.ExtendConfig;
import com.brivanix.sdk.broadcast.HotspotNameCodec;
import com.brivanix.sdk.connection.ControlPacketFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = SdkWifiDirectTest.ShadowP2pManager.class)
public class SdkWifiDirectTest {

    /** Robolectric's WifiP2pManager shadow, answering the calls it leaves out as the system would. */
    @Implements(WifiP2pManager.class)
    public static class ShadowP2pManager extends ShadowWifiP2pManager {
        /**
         * Holds the name the SDK passed to setDeviceName, so the owner test can build the expected
         * network name from it.
         */
        static volatile String deviceName;
        /**
         * Read in the test's polling condition; volatile makes a write from whichever thread calls
         * the shadow visible there.
         */
        static volatile int groupsCreated;
        static volatile int connects;
        static volatile WifiP2pDeviceList peers = new WifiP2pDeviceList();
        static volatile WifiP2pInfo connectionInfo;
        static volatile WifiP2pGroup group;

        /**
         * Listeners are optional in these calls, so a null one is skipped rather than called.
         */
        private static void ok(ActionListener l) {
            if (l != null) {
                l.onSuccess();
            }
        }

        @Implementation
        protected void cancelConnect(Channel c, ActionListener l) {
            ok(l);
        }

        @Implementation
        protected void setWifiP2pChannels(Channel c, int lc, int oc, ActionListener l) {
            ok(l);
        }

        @Implementation
        protected void setDeviceName(Channel c, String name, ActionListener l) {
            deviceName = name;
            ok(l);
        }

        @Implementation
        protected void discoverPeers(Channel c, ActionListener l) {
            ok(l);
        }

        @Implementation
        protected void stopPeerDiscovery(Channel c, ActionListener l) {
            ok(l);
        }

        @Implementation
        protected void requestPeers(Channel c, WifiP2pManager.PeerListListener l) {
            // Answers at once with whatever list the test last stored, so the SDK sees the peer on
            // its first request.
            l.onPeersAvailable(peers);
        }

        @Implementation
        protected void createGroup(Channel c, ActionListener l) {
            groupsCreated++;
            ok(l);
        }

        @Implementation
        protected void connect(Channel c, WifiP2pConfig config, ActionListener l) {
            connects++;
            ok(l);
        }

        @Implementation
        protected void requestConnectionInfo(Channel c, WifiP2pManager.ConnectionInfoListener l) {
            // Hands back the stored object as is; in the join test that is first an empty
            // WifiP2pInfo and later the formed one.
            l.onConnectionInfoAvailable(connectionInfo);
        }

        @Implementation
        protected void requestGroupInfo(Channel c, WifiP2pManager.GroupInfoListener l) {
            // Stays null, or keeps an earlier test's group, until the owner test builds one inside
            // its polling loop.
            l.onGroupInfoAvailable(group);
        }
    }

    private DmZapyaSDK sdk;
    private final Recorder rec = new Recorder();

    @Before
    public void setUp() throws Exception {
        // Zeroing the counters before the SDK starts keeps an earlier test's createGroup count
        // from making the polling loop form a group before this test's command.
        ShadowP2pManager.deviceName = null;
        ShadowP2pManager.groupsCreated = 0;
        ShadowP2pManager.connects = 0;
        sdk = SdkTestSupport.freshSdk();
        sdk.start();
        assertTrue(await(() -> DmZapyaSDK.getConnectState() == DmConnectionState.STATE_IDLE, 10000));
        // Registered after IDLE, so rec.states holds only states reached after start.
        sdk.registerCallback(rec);
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.release();
    }

    private static WifiP2pInfo info(boolean owner) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = owner;
        // The loopback owner address lets the joining SDK reach the test's local ServerSocket.
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        return info;
    }

    /** The system's broadcast once a P2P group has formed. */
    private static void connectionChanged() {
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, 13 /* TYPE_WIFI_P2P */, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Test
    public void startsGroupAsOwner() throws Exception {
        ShadowP2pManager.connectionInfo = info(true);
        sdk.doGroupCommand(sdk.obtainStartP2pGroupCommand());
        // formed[0] is the createGroup count already answered, so each new call gets one group and
        // one broadcast: on the first call, groupsCreated 1 > 0 builds the group and sets
        // formed[0] to 1, and later rounds skip until another createGroup.
        int[] formed = {0};
        assertTrue(await(() -> {
            if (ShadowP2pManager.groupsCreated > formed[0]) {
                formed[0] = ShadowP2pManager.groupsCreated;
                WifiP2pGroup g = new WifiP2pGroup();
                g.setNetworkName("DIRECT-ab-" + ShadowP2pManager.deviceName);
                g.setIsGroupOwner(true);
                g.setPassphrase("p2p-pass");
                ShadowP2pManager.group = g;
                connectionChanged();
            }
            return rec.states.contains(DmSDKState.STATE_P2P_STARTED);
        }, 20000, 100));
        assertEquals(DmConnectionState.STATE_P2P_START, DmZapyaSDK.getConnectState());
        assertEquals("DIRECT-ab-" + ShadowP2pManager.deviceName, sdk.getP2pHostInfo().mSSID);
    }

    @Test
    public void joinsGroupAndLogsInToOwner() throws Exception {
        // A loopback ServerSocket on a free port stands in for the group owner; its port is
        // encoded into the scanned SSID.
        try (ServerSocket owner = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            // A 20 ms accept timeout lets each polling round return quickly when the SDK has not
            // yet connected.
            owner.setSoTimeout(20);
            ScanResult scan = new ScanResult();
            scan.SSID = "DIRECT-ab-" + HotspotNameCodec.encodeForAp("Owner", false, owner.getLocalPort(), new ExtendConfig(), 0);
            scan.BSSID = "02:00:00:00:00:0a";
            DmNetworkInfo network = new DmNetworkInfo(scan);
            assertTrue(network.isP2p());
            // The port round-trips through encodeForAp and DmNetworkInfo, which is how the SDK
            // will find the owner's socket.
            assertEquals(owner.getLocalPort(), network.getPort());
            WifiP2pDevice device = new WifiP2pDevice();
            // The peer's address equals the scan's BSSID, so the SDK can match the discovered
            // device to the chosen network.
            device.deviceAddress = scan.BSSID;
            ShadowP2pManager.peers = new WifiP2pDeviceList(new ArrayList<>(Collections.singletonList(device)));
            // the first connection info comes before the group has formed: no owner address yet
            WifiP2pInfo formed = info(false);
            ShadowP2pManager.connectionInfo = new WifiP2pInfo();

            sdk.doGroupCommand(sdk.obtainJoinP2pGroupCommand(network));
            Socket[] accepted = {null};
            int[] changes = {0};
            assertTrue(await(() -> {
                // A peers-changed broadcast every round prompts the SDK to call requestPeers and
                // find the device.
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
                if (ShadowP2pManager.connects > 0) {
                    // The swap happens on the second connection broadcast after connect: with
                    // changes[0] at 0 nothing changes, and with it at 1 the formed info is stored.
                    // The SDK therefore first meets info with no owner address.
                    if (changes[0]++ == 1) {
                        ShadowP2pManager.connectionInfo = formed;
                    }
                    connectionChanged();
                }
                try {
                    // Accept times out after 20 ms while nobody connects; the exception is dropped
                    // and the round ends with false.
                    accepted[0] = owner.accept();
                } catch (Exception e) {
                }
                return accepted[0] != null;
            }, 20000, 100));
            TcpPeer peer = new TcpPeer(accepted[0]);
            // Type 5 frames carry a login user; the SDK's first one must name this device's id as
            // its imei.
            assertEquals(DmZapyaSDK.getDeviceId(), new DmUserHandle(new JSONObject(peer.expect(5))).getUserProfile().getImei());
            DmUserHandle ownerUser = new DmUserHandle(new JSONObject(TcpPeer.user("owner-1")));
            ownerUser.setIpAddr("127.0.0.1");
            // Sends back a user list holding the owner, with its address set so the recorded event
            // can be matched.
            peer.send(ControlPacketFactory.createUserListPacket(true, 0, Collections.singletonList(ownerUser), ""));
            assertTrue(await(() -> rec.states.contains(DmSDKState.STATE_P2P_LINKED)
                    && rec.userEvents.contains("1:owner-1@127.0.0.1"), 10000));
            assertEquals(DmConnectionState.STATE_P2P_JOIN, DmZapyaSDK.getConnectState());
        }
    }
}
