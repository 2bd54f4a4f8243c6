/*
 * Holds SDK-wide settings in static fields (context, identity, avatar, HTTP port, wake lock,
 * profile) and a lazily created single instance that wraps a DmConnectionManager and hands all
 * group work to it. Each static setter stores its value and, if the instance already exists,
 * forwards it to the core, and getInstance pushes the stored values into a new core, so setters
 * may be called before or after creation. Static queries read the instance through
 * getWeakInstance, which never creates it, and fall back to defaults (STATE_IDLE, STATE_STOPPED,
 * 0) when there is none. setConext must run first for getContext, wifiManager and hasSupportP2p to
 * be filled.
 */
package com.brivanix.sdk.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.sdk.broadcast.HotspotNameCodec;
import com.brivanix.sdk.broadcast.SsidInfo;
import com.brivanix.sdk.broadcast.LocalPrefs;
import com.brivanix.sdk.broadcast.WifiUtils;
import com.brivanix.sdk.connection.DmConnectionManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DmZapyaSDK {
    private static Context appContext;

    private static boolean sdkMode;

    /**
     * Cached here so a value set before getInstance still reaches the core when the instance is
     * built.
     */
    private static String avatar;

    private static String avatarEtag;

    private static String uuid;

    private static String userId;

    private static int zapyaVersion;

    private static int httpPort;

    /**
     * Null until setConext has run.
     */
    private static WifiManager wifiManager;

    private static DmBaseProfile profile;

    private static DmWakeLock wakeLock;

    /**
     * Created only by getInstance; getWeakInstance returns it as is, possibly null.
     */
    private static DmZapyaSDK instance;
    /**
     * Filled by setConext; p2pIsReady reports false while it is false.
     */
    public static boolean hasSupportP2p;
    private DmConnectionManager core = new DmConnectionManager();
    /**
     * Defaults to "Time" followed by the milliseconds when the class was loaded, for example
     * "Time123456", until setDeviceId replaces it.
     */
    private static String deviceId = "Time" + System.currentTimeMillis();

    public static boolean debugMode = true;

    public static boolean powerSaveMode = true;

    public static boolean enableHostStaticIp = true;

    public static boolean enableClientStaticIp = true;

    public static boolean disableMobileData = true;

    public static boolean fakeUser = false;

    public void start() {
        core.start();
    }

    public void stop() {
        core.stop();
    }

    public static String getZapyaSdkVersion() {
        return "4.0";
    }

    public static DmConnectionState getConnectState() {
        DmZapyaSDK sdk = getWeakInstance();
        // Reading through getWeakInstance means asking for the state never creates the SDK; with
        // no instance the answer is STATE_IDLE.
        return sdk != null ? sdk.core.connectionState : DmConnectionState.STATE_IDLE;
    }

    public static Context getContext() {
        return appContext;
    }

    public static void setConext(Context context) {
        // The application context is stored instead of the one passed in, so the static field does
        // not hold on to a shorter-lived context such as an Activity.
        appContext = context.getApplicationContext();
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        hasSupportP2p = WifiUtils.isWifiDirectSupported();
        try {
            PackageInfo pkgInfoReceiver = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // If the package lookup throws, zapyaVersion keeps its previous value, which is 0 if
            // it was never set.
            zapyaVersion = pkgInfoReceiver.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    public static void setDebugMode(boolean debugMode) {
        DmZapyaSDK.debugMode = debugMode;
        // Only turns logging on; passing false clears the flag but makes no DebugLog call.
        if (DmZapyaSDK.debugMode){
            DebugLog.enable();
        }
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static void setDeviceId(String deviceId) {
        DmZapyaSDK.deviceId = deviceId;
    }

    public static int getHttpPort() {
        return httpPort;
    }

    /**
     * Shares the class lock with getWeakInstance, so a reader that arrives while the instance is
     * being built waits until the core has received every cached value.
     */
    public static synchronized DmZapyaSDK getInstance() {
        if (instance == null) {
            instance = new DmZapyaSDK();
            // UUID, user id, version, port and wake lock are passed even when null or 0, whereas
            // profile, avatar and etag are passed only when set.
            instance.core.setUUID(uuid);
            instance.core.setZapyaUserId(userId);
            instance.core.setZapyaVersion(zapyaVersion);
            instance.core.setHttpPort(httpPort);
            instance.core.setWakeLock(wakeLock);
            if (profile != null) {
                instance.core.setUserProfile(profile);
            }
            if (avatar != null) {
                instance.core.setAvatar(avatar);
            }
            if (avatarEtag != null) {
                instance.core.setAvatarEtag(avatarEtag);
            }
        }
        return instance;
    }

    public static DmBaseProfile getProfile() {
        // A cached profile takes priority; otherwise the local user's profile comes from the core,
        // and the result is null when no instance exists.
        if (profile != null)
            return profile;
        DmZapyaSDK sdk = getWeakInstance();
        if (sdk != null) {
            return sdk.getLocalUser().getUserProfile();
        }
        return null;
    }

    public static DmSDKState getSMState() {
        DmZapyaSDK sdk = getWeakInstance();
        // STATE_STOPPED is reported when getInstance has not been called yet.
        return sdk != null ? sdk.core.sdkState : DmSDKState.STATE_STOPPED;
    }

    public static boolean isSdkMode() {
        return sdkMode;
    }

    public static String getUUID() {
        return uuid;
    }

    public static String getUserId() {
        return userId;
    }

    public static int getUsersCount() {
        DmZapyaSDK sdk = getWeakInstance();
        // Counts 0 users when no instance exists.
        return sdk != null ? sdk.core.getUserCount() : 0;
    }

    public static synchronized DmZapyaSDK getWeakInstance() {
        return instance;
    }

    public static int getZapyaVersion() {
        return zapyaVersion;
    }

    private DmZapyaSDK() {
    }

    public void cancelManualAp(int commandId) {
        core.cancelSignal(commandId);
    }

    public void disableWifiScan() {
        core.stopScan();
    }

    public void disableWlanScan() {
        core.stopAdvertising();
    }

    public void doGroupCommand(DmSdkCommand command) {
        core.sendCommand(command);
    }

    public void enableWifiScan(int scanType) {
        core.startScan(scanType);
    }

    public void enableWlanScan() {
        core.startAdvertising();
    }

    public DmUserHandle findUserByImei(String imei) {
        return core.findUserByImei(imei);
    }

    public DmUserHandle findUserByIpAddress(String ipAddress) {
        return core.findUserByIp(ipAddress);
    }

    public List<DmUserHandle> getAllUsers() {
        return core.getUsers();
    }

    public DmHostInfo getHostInfo() {
        return core.hostInfo;
    }

    public DmHostInfo getHotspotInfo() {
        // Host info covers both hotspot and P2P groups; this returns it only when it is not P2P,
        // and getP2pHostInfo returns only the P2P case.
        DmHostInfo info = core.hostInfo;
        if (info != null && !info.isP2p()) {
            return info;
        }
        return null;
    }

    public DmUserHandle getLocalUser() {
        return core.getLocalUser();
    }

    public DmHostInfo getP2pHostInfo() {
        DmHostInfo info = core.hostInfo;
        if (info != null && info.isP2p()) {
            return info;
        }
        return null;
    }

    public void inviteResponse(DmWlanUser user, boolean shouldJoin) {
        core.respondWlanUser(user, shouldJoin);
    }

    public static boolean isEnableClinetStaticIp() {
        // Both the static switch and the flag stored in LocalPrefs must be true.
        return enableClientStaticIp && LocalPrefs.getInstance().isStaticIpFlag();
    }
    /**
     * Whether this device hosts the group.
     *
     * @return isHost or not
     */
    public static boolean isHostMode() {
        return getConnectState() == DmConnectionState.STATE_WLAN_START
                || getConnectState() == DmConnectionState.STATE_WIFI_START
                || getConnectState() == DmConnectionState.STATE_P2P_START;
    }

    public static boolean isIdle() {
        // Also true before getInstance is called, because getConnectState then reports STATE_IDLE.
        return getConnectState() == DmConnectionState.STATE_INIT
                || getConnectState() == DmConnectionState.STATE_IDLE;
    }


    /**
     * Decodes the SSID of the current group and checks whether its mode is normal.
     *
     * @return am i in normal mode
     */
    public static boolean isNormalMode() {
        // Placeholder passed to the decoder when no SSID is found, either in other states or when
        // the host info is missing.
        String name = "1";
        // As a host the SSID comes from the stored host info; after joining a Wi-Fi group it comes
        // from the currently connected network.
        if (getConnectState() == DmConnectionState.STATE_WIFI_START
                || getConnectState() == DmConnectionState.STATE_P2P_START) {
            DmZapyaSDK sdk = getWeakInstance();
            if (sdk != null) {
                DmHostInfo info = sdk.getHostInfo();
                if (info != null) {
                    name = info.mSSID;
                }
            }
        } else if (getConnectState() == DmConnectionState.STATE_WIFI_JOIN) {
            name = WifiUtils.getCurrentSsid();
        }
        SsidInfo ssidInfo = HotspotNameCodec.decodeName(name);
        if (ssidInfo != null) {
            // Only a decoded mode of 0 gives true; a name the codec cannot decode gives false.
            return ssidInfo.mode == 0;
        }
        return false;
    }

    public static boolean isWifiMode() {
        return getConnectState() == DmConnectionState.STATE_WIFI_START
                || getConnectState() == DmConnectionState.STATE_WIFI_JOIN;
    }

    public static boolean isWlanMode() {
        return getConnectState() == DmConnectionState.STATE_WLAN_JOIN
                || getConnectState() == DmConnectionState.STATE_WLAN_START;
    }

    /**
     * Check whether it is a Zapya network.
     *
     * @return whether a wifi group has been joined
     */
    public static boolean isZapyaNetwork() {
        return getConnectState() == DmConnectionState.STATE_WIFI_JOIN;
    }

    public boolean p2pIsReady() {
        // The support flag is checked first, so wifiDirect.isReady is not called on devices
        // without Wi-Fi Direct support.
        return hasSupportP2p && core.wifiDirect.isReady();
    }

    public void pushFiles(JSONArray array, String receiverId) {
        core.pushFiles(array, receiverId);
    }

    public void registerCallback(DmZapyaSDKCallback callback) {
        core.addCallback(callback);
    }

    public void sendMessage(JSONObject object, String receiverId) {
        core.sendObject(object, receiverId);
    }

    public void sendRawMessage(String text, String to) {
        core.sendRawMessage(text, to);
    }

    /**
     * Like the other static setters, stores the value and forwards it to the core only if the
     * instance already exists.
     */
    public static void setAvatar(String avatar) {
        DmZapyaSDK.avatar = avatar;
        DmZapyaSDK sdk = getWeakInstance();
        if (sdk != null) {
            sdk.core.setAvatar(avatar);
        }
    }

    public static void setAvatarEtag(String avatarEtag) {
        DmZapyaSDK.avatarEtag = avatarEtag;
        DmZapyaSDK sdk = getWeakInstance();
        if (sdk != null) {
            sdk.core.setAvatarEtag(avatarEtag);
        }
    }

    public static void setHttpPort(int httpPort) {
        DmZapyaSDK.httpPort = httpPort;
        DmZapyaSDK sdk = getWeakInstance();
        if (sdk != null) {
            sdk.core.setHttpPort(DmZapyaSDK.httpPort);
        }
    }

    public static void setProfile(DmBaseProfile profile) {
        DmZapyaSDK.profile = profile;
        DmZapyaSDK sdk = getWeakInstance();
        if (sdk != null) {
            sdk.core.setUserProfile(profile);
        }
    }

    public static void setUUID(String uuid) {
        DmZapyaSDK.uuid = uuid;
        DmZapyaSDK sdk = getWeakInstance();
        if (sdk != null) {
            sdk.core.setUUID(DmZapyaSDK.uuid);
        }
    }

    public static void setUserId(String userId) {
        DmZapyaSDK.userId = userId;
        DmZapyaSDK sdk = getWeakInstance();
        if (sdk != null) {
            sdk.core.setZapyaUserId(DmZapyaSDK.userId);
        }
    }

    public static void setWakeLock(DmWakeLock wakeLock) {
        // The previous lock is unlocked before it is replaced, so passing null releases the old
        // lock and hands null to the core.
        if (DmZapyaSDK.wakeLock != null) {
            DmZapyaSDK.wakeLock.unlock();
        }
        DmZapyaSDK.wakeLock = wakeLock;
        DmZapyaSDK sdk = getWeakInstance();
        if (sdk != null) {
            sdk.core.setWakeLock(DmZapyaSDK.wakeLock);
        }
    }

    public void stopGroup() {
        core.leaveGroup();
    }

    public void unregisterCallback(DmZapyaSDKCallback callback) {
        core.removeCallback(callback);
    }

    public static WifiManager wifiManager() {
        return wifiManager;
    }

    /**
     * Builds a command without sending it; doGroupCommand is the method here that hands a command
     * to the core.
     */
    public DmSdkCommand obtainJoinGroupCommand(DmNetworkInfo info, String pwd) {
        return core.createLinkWifiCommand(info, pwd);
    }

    public DmSdkCommand obtainJoinP2pGroupCommand(DmNetworkInfo info) {
        return core.createJoinP2pCommand(info);
    }

    public DmSdkCommand obtainLinkUserCommand(DmWlanUser wlanUser) {
        return core.createLinkWlanCommand(wlanUser);
    }

    public DmSdkCommand obtainStartGroupCommand(String passphrase, boolean plainName, ExtendConfig config) {
        return core.createStartWifiCommand(passphrase, plainName, config);
    }

    public DmSdkCommand obtainStartP2pGroupCommand() {
        // Passes a null config to the core, unlike the overload below.
        return core.createP2pGroupCommand(null);
    }

    public DmSdkCommand obtainStartP2pGroupCommand(ExtendConfig extendConfig) {
        return core.createP2pGroupCommand(extendConfig);
    }
}
