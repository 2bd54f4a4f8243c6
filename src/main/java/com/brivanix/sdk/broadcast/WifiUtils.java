/*
 * Wraps the SDK's shared WifiManager to build and start a Wi-Fi hotspot, join open or WPA-PSK
 * networks, return to saved networks afterwards, and read states and addresses. Much of it calls
 * hidden WifiManager methods and WifiConfiguration fields through reflection. Each such step sits
 * in its own try, so a member missing on a build only skips that step. The AP state codes are
 * resolved once in the static initializer and compared against getApState() by the state helpers.
 * createApConfig builds a config for startHotspot or setApConfiguration. The connect* methods
 * build client configs that all end in addNetworkWithConfig.
 */
package com.brivanix.sdk.broadcast;

import android.content.ContentResolver;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.task.HotspotSettings;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiUtils {
    /**
     * AP state codes compared against getApState(). These initial values hold only until the
     * static block below replaces them.
     */
    public static int apStateDisabling = 0;
    public static int apStateDisabled = 1;
    public static int apStateEnabling = 2;
    public static int apStateEnabled = 3;
    public static int apStateFailed = 4;

    static {
        try {
            // Reads the hidden WifiManager constants by reflection so comparisons match the
            // running platform. getInt is passed the class object, but static fields ignore the
            // receiver.
            apStateDisabling = WifiManager.class.getField("WIFI_AP_STATE_DISABLING").getInt(WifiManager.class);
            apStateDisabled = WifiManager.class.getField("WIFI_AP_STATE_DISABLED").getInt(WifiManager.class);
            apStateEnabling = WifiManager.class.getField("WIFI_AP_STATE_ENABLING").getInt(WifiManager.class);
            apStateEnabled = WifiManager.class.getField("WIFI_AP_STATE_ENABLED").getInt(WifiManager.class);
            apStateFailed = WifiManager.class.getField("WIFI_AP_STATE_FAILED").getInt(WifiManager.class);
        } catch (Exception e) {
            // fall back to fixed AP state values when the fields cannot be read
            if (Build.VERSION.SDK_INT < 11) {
                apStateDisabling = 0;
                apStateDisabled = 1;
                apStateEnabling = 2;
                apStateEnabled = 3;
                apStateFailed = 4;
            } else {
                apStateDisabling = 10;
                apStateDisabled = 11;
                apStateEnabling = 12;
                apStateEnabled = 13;
                apStateFailed = 14;
            }
            e.printStackTrace();
        }
    }

    /**
     * Builds a hotspot WifiConfiguration. It reuses the system's current AP config when the hidden
     * getWifiApConfiguration call returns one, otherwise it starts from a new instance. It then
     * overwrites SSID, BSSID, key and cipher sets, and fills hidden per-build fields where they
     * exist. Each reflective block fails silently, so an absent field leaves the other steps
     * applied. On devices DeviceInfo.isLgeDevice() accepts, it also writes settings values as a
     * side effect. The config is returned, not applied.
     */
    public static WifiConfiguration createApConfig(String ssid, String password, boolean isfivemode) {

        // start from the system-provided configuration if there is one
        WifiConfiguration wifiConfig = null;
        WifiManager wifiManager = DmZapyaSDK.wifiManager();
        try {
            Method getWifiApConfiguration = wifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
            Object r = getWifiApConfiguration.invoke(wifiManager);
            if (r != null && r instanceof WifiConfiguration) {
                wifiConfig = (WifiConfiguration) r;
            } else {
                wifiConfig = null;
            }
        } catch (Exception e) {
        } finally {
            // The finally guarantees a non-null config whether the call returned null, returned a
            // non-config object or threw.
            if (wifiConfig == null) {
                wifiConfig = new WifiConfiguration();
            }
        }

        wifiConfig.SSID = ssid;
        // BSSID comes from the device MAC. When that is empty, a fixed placeholder address is used
        // so the field is never blank.
        wifiConfig.BSSID = MacAddressUtil.getMacAddress();
        if (TextUtils.isEmpty(wifiConfig.BSSID)) {
            wifiConfig.BSSID = "AA:BB:CC:DD:EE:00";
        }
        // The hotspot key is stored unquoted here, unlike connectWpaPskNetwork, which wraps the
        // client password in quotes.
        wifiConfig.preSharedKey = password;
        wifiConfig.allowedAuthAlgorithms.clear();
        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        wifiConfig.allowedProtocols.clear();
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wifiConfig.allowedKeyManagement.clear();
        // A null or empty password selects KeyMgmt.NONE and gives an open hotspot. Any other
        // password selects WPA_PSK.
        if (!TextUtils.isEmpty(password)) {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.hiddenSSID = false;

        try {
            // max_scb exists only on some builds; elsewhere getDeclaredField throws and the catch
            // skips it. The value 8 matches maxConns, maxDhcpClients and mhs_max_client set below.
            Field max_scb = wifiConfig.getClass().getDeclaredField("max_scb");
            max_scb.setAccessible(true);
            max_scb.setInt(wifiConfig, 8);
            max_scb.setAccessible(false);
        } catch (Exception e) {
        }

        try {
            // The DHCP range and gateway are written only when the field is currently null, so
            // values from a reused system config are kept. All three share one try, so a missing
            // dhcp_start_addr also skips the other two.
            Field dhcp_start_addr = wifiConfig.getClass().getDeclaredField("dhcp_start_addr");
            dhcp_start_addr.setAccessible(true);
            Object o = dhcp_start_addr.get(wifiConfig);
            if (o == null) {
                dhcp_start_addr.set(wifiConfig, "192.168.43.2");
            }
            dhcp_start_addr.setAccessible(false);

            Field dhcp_end_addr = wifiConfig.getClass().getDeclaredField("dhcp_end_addr");
            dhcp_end_addr.setAccessible(true);
            o = dhcp_end_addr.get(wifiConfig);
            if (o == null) {
                dhcp_end_addr.set(wifiConfig, "192.168.43.254");
            }
            dhcp_end_addr.setAccessible(false);

            Field wifi_ap_gateway = wifiConfig.getClass().getDeclaredField("wifi_ap_gateway");
            wifi_ap_gateway.setAccessible(true);
            o = wifi_ap_gateway.get(wifiConfig);
            if (o == null) {
                wifi_ap_gateway.set(wifiConfig, "192.168.43.1");
            }
            wifi_ap_gateway.setAccessible(false);
        } catch (Exception e) {
        }

        try {
            // If mWifiApProfile is absent or holds null, the getDeclaredField or getClass call
            // throws and the whole profile block is skipped.
            Field mWifiApProfileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            mWifiApProfileField.setAccessible(true);
            Object mWifiApProfileValue = mWifiApProfileField.get(wifiConfig);
            mWifiApProfileField.setAccessible(false);

            Field field = mWifiApProfileValue.getClass().getDeclaredField("SSID");
            field.setAccessible(true);
            field.set(mWifiApProfileValue, wifiConfig.SSID);
            field.setAccessible(false);

            field = mWifiApProfileValue.getClass().getDeclaredField("BSSID");
            field.setAccessible(true);
            field.set(mWifiApProfileValue, wifiConfig.BSSID);
            field.setAccessible(false);

            // Follows the same rule as the key management above. A non-empty password gives
            // secureType "wpa2-psk" plus the key. An empty one gives "open" and leaves any
            // existing key untouched.
            if (!TextUtils.isEmpty(password)) {
                field = mWifiApProfileValue.getClass().getDeclaredField("secureType");
                field.setAccessible(true);
                field.set(mWifiApProfileValue, "wpa2-psk");
                field.setAccessible(false);

                field = mWifiApProfileValue.getClass().getDeclaredField("key");
                field.setAccessible(true);
                field.set(mWifiApProfileValue, password);
                field.setAccessible(false);
            } else {
                field = mWifiApProfileValue.getClass().getDeclaredField("secureType");
                field.setAccessible(true);
                field.set(mWifiApProfileValue, "open");
                field.setAccessible(false);
            }

            field = mWifiApProfileValue.getClass().getDeclaredField("dhcpEnable");
            field.setAccessible(true);
            field.setInt(mWifiApProfileValue, 1);
            field.setAccessible(false);

            field = mWifiApProfileValue.getClass().getDeclaredField("maxConns");
            field.setAccessible(true);
            field.setInt(mWifiApProfileValue, 8);
            field.setAccessible(false);

            field = mWifiApProfileValue.getClass().getDeclaredField("maxDhcpClients");
            field.setAccessible(true);
            field.setInt(mWifiApProfileValue, 8);
            field.setAccessible(false);

            // The profile uses the same 192.168.43.x subnet as the gateway default above. The
            // profile's DHCP start is .20 with mask 255.255.255.0.
            field = mWifiApProfileValue.getClass().getDeclaredField("ipAddress");
            field.setAccessible(true);
            field.set(mWifiApProfileValue, "192.168.43.1");
            field.setAccessible(false);

            field = mWifiApProfileValue.getClass().getDeclaredField("startingIP");
            field.setAccessible(true);
            field.set(mWifiApProfileValue, "192.168.43.20");
            field.setAccessible(false);

            field = mWifiApProfileValue.getClass().getDeclaredField("dhcpSubnetMask");
            field.setAccessible(true);
            field.set(mWifiApProfileValue, "255.255.255.0");
            field.setAccessible(false);

            field = mWifiApProfileValue.getClass().getDeclaredField("hiddenSSID");
            field.setAccessible(true);
            field.setBoolean(mWifiApProfileValue, false);
            field.setAccessible(false);

        } catch (Exception e) {
        }

        try {
            // apBand is written as 1 for five-GHz mode and 0 otherwise. The bandFiveGhz constant
            // below uses 0, so those constants cannot be passed here directly.
            Field apBand = WifiConfiguration.class.getDeclaredField("apBand");
            apBand.setAccessible(true);
            if (isfivemode) {
                apBand.setInt(wifiConfig, 1);
            } else {
                apBand.setInt(wifiConfig, 0);
            }
            apBand.setAccessible(false);
        } catch (Exception e) {
        }

        try {
            Field apChannel = WifiConfiguration.class.getDeclaredField("apChannel");
            apChannel.setAccessible(true);
            // The channel is set to 0 for both bands, matching the mhs_2g_channel and
            // mhs_5g_channel values written below.
            apChannel.setInt(wifiConfig, 0);
            apChannel.setAccessible(false);
        } catch (Exception e) {
        }

        try {
            Field macaddrAcl = WifiConfiguration.class.getDeclaredField("macaddrAcl");
            macaddrAcl.setAccessible(true);
            macaddrAcl.setInt(wifiConfig, 3);
            macaddrAcl.setAccessible(false);
        } catch (Exception e) {
        }

        // Mirrors the reflective fields in settings values. Five mode gives mhs_frequency 1,
        // otherwise 0. Both channels are set to 0 and the client limit to 8.
        if (DeviceInfo.isLgeDevice()) {
            ContentResolver contentResolver = DmZapyaSDK.getContext().getContentResolver();
            if (isfivemode) {
                DeviceInfo.putSettingsInt(contentResolver, "mhs_frequency", 1);
            } else {
                DeviceInfo.putSettingsInt(contentResolver, "mhs_frequency", 0);
            }
            DeviceInfo.putSettingsInt(contentResolver, "mhs_2g_channel", 0);
            DeviceInfo.putSettingsInt(contentResolver, "mhs_5g_channel", 0);
            DeviceInfo.putSettingsInt(contentResolver, "mhs_max_client", 8);
        }

        return wifiConfig;
    }

    /**
     * Returns null when info is null or the supplicant is DISCONNECTED. From API 17 the platform
     * reports SSIDs in double quotes, so a quoted value is stripped: "\"Guest\"" becomes Guest.
     * The length > 2 check leaves a bare pair of quotes unchanged.
     */
    public static String getSsid(WifiInfo info) {
        if (info == null || info.getSupplicantState() == SupplicantState.DISCONNECTED) {
            return null;
        }
        String ssid = info.getSSID();
        if (Build.VERSION.SDK_INT >= 17 && ssid != null && ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    /**
     * This is the shared tail of connectOpenNetwork and connectWpaPskNetwork. It sets the IP mode,
     * the priority and a hidden validation flag. It then removes saved networks with the same
     * SSID, adds the config and saves. It does not enable or join the new network.
     */
    private static void addNetworkWithConfig(WifiConfiguration wifiConfig, String staticip) {
        if (wifiConfig == null) {
            return;
        }

        try {
            // Callers pass their hostname argument as staticip. A non-empty value selects STATIC
            // with that value, otherwise DHCP is chosen. Failures from WifiStaticIpConfigurer are
            // swallowed, so the network is still added.
            if (!TextUtils.isEmpty(staticip)) {
                WifiStaticIpConfigurer.setStaticIp("STATIC", wifiConfig, staticip);
            } else {
                WifiStaticIpConfigurer.setStaticIp("DHCP", wifiConfig, null);
            }
        } catch (Exception e) {
        }
        // nextPriority ranks this network above every saved one, with 9999 as the ceiling.
        wifiConfig.priority = nextPriority();
        try {
            // validatedInternetAccess is set to true on builds that have the field; elsewhere this
            // step is skipped.
            Field validatedInternetAccess = WifiConfiguration.class.getDeclaredField("validatedInternetAccess");
            validatedInternetAccess.setAccessible(true);
            validatedInternetAccess.setBoolean(wifiConfig, true);
            validatedInternetAccess.setAccessible(false);

        } catch (Exception e) {
        }

        // Removal runs before addNetwork so only one saved entry remains for this SSID. The SSID
        // is already quoted here, so removeNetworksBySsid adds no second pair of quotes.
        removeNetworksBySsid(wifiConfig.SSID);
        // BSSID is cleared just before adding. The bssid given to the connect methods therefore
        // only decided whether hiddenSSID was set.
        wifiConfig.BSSID = null;
        int netId = DmZapyaSDK.wifiManager().addNetwork(wifiConfig);
        // -1 is addNetwork's failure value. It is only logged, and saveConfiguration still runs.
        if (netId == -1) {
            DebugLog.logError("WifiUtils","can't add network " + wifiConfig);
        }
        DmZapyaSDK.wifiManager().saveConfiguration();
    }

    /**
     * Applies the hotspot configuration and the matching device-specific settings values.
     */
    public static void applyHotspotConfig(HotspotSettings settings) {
        // A null wifiConfig skips the system AP config, but the settings values below are still
        // written.
        if (settings.wifiConfig != null)
            setApConfiguration(settings.wifiConfig);

        // Unlike createApConfig, which writes fixed values, these come from the HotspotSettings
        // fields.
        if (DeviceInfo.isLgeDevice()) {
            ContentResolver contentResolver = DmZapyaSDK.getContext().getContentResolver();
            DeviceInfo.putSettingsInt(contentResolver, "mhs_2g_channel", settings.channel2g);
            DeviceInfo.putSettingsInt(contentResolver, "mhs_5g_channel", settings.channel5g);
            DeviceInfo.putSettingsInt(contentResolver, "mhs_max_client", settings.maxClients);
            DeviceInfo.putSettingsInt(contentResolver, "mhs_frequency", settings.frequency);
        }

    }

    /**
     * Leaves the task's network and returns to a previous one. It disconnects and deletes every
     * saved entry for taskSsid. A saved network flagged as having no internet is then enabled with
     * disableOthers=true; otherwise all networks are re-enabled. After reassociating, a forced
     * network is followed 500 ms later by re-enabling all the others, so they do not stay
     * disabled.
     */
    public static void connectSavedNetwork(String taskSsid, String savedSsid) {
        WifiManager wifiManager = DmZapyaSDK.wifiManager();
        wifiManager.disconnect();
        removeNetworksBySsid(taskSsid);
        boolean checkNoInternet = false;
        if (!TextUtils.isEmpty(savedSsid)) {
            // findConfiguredNetwork compares SSIDs exactly as given, so savedSsid must be in the
            // stored, normally quoted, form to match.
            WifiConfiguration savedWifiConf = findConfiguredNetwork(savedSsid);
            if (savedWifiConf != null && isNoInternetAccess(savedWifiConf)) {
                wifiManager.enableNetwork(savedWifiConf.networkId, true);
                wifiManager.saveConfiguration();
                checkNoInternet = true;
            } else {
                enableAllNetworks();
            }
        } else {
            enableAllNetworks();
        }
        // In the forced case, reassociate runs while only the saved network is enabled. The other
        // networks are re-enabled only after the 500 ms sleep.
        wifiManager.reassociate();
        if (checkNoInternet) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            enableAllNetworks();
        }
    }

    /**
     * Builds an unsecured client config with KeyMgmt NONE and hands it to addNetworkWithConfig. A
     * null or empty ssid returns without action. The ssid is always wrapped in quotes, so callers
     * pass the bare name. An empty bssid marks the config hiddenSSID.
     */
    public static void connectOpenNetwork(String bssid, String ssid, String hostname) {
        if (ssid == null || ssid.length() == 0)
            return;

        WifiConfiguration wifiConfig = new WifiConfiguration();
        if (!TextUtils.isEmpty(bssid)) {
            wifiConfig.BSSID = bssid;
        } else {
            wifiConfig.hiddenSSID = true;
        }
        wifiConfig.SSID = "\"" + ssid + "\"";
        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        addNetworkWithConfig(wifiConfig, hostname);
    }

    /**
     * Builds a WPA/WPA2-PSK client config and hands it to addNetworkWithConfig. The SSID is quoted
     * only when it does not already start with a quote: Guest becomes "Guest", while "Guest" is
     * kept. A null or empty SSID returns without action.
     */
    public static void connectWpaPskNetwork(String ssidNetwork, String bssid, String password, String hostname) {
        String emp = "connectWpaPskNetwork(ssid=[" + ssidNetwork + "])";

        if (ssidNetwork == null || ssidNetwork.length() == 0)
            return;

        WifiConfiguration wifiConfig = new WifiConfiguration();
        if (!ssidNetwork.startsWith("\"")) {
            wifiConfig.SSID = "\"" + ssidNetwork + "\"";
        } else {
            wifiConfig.SSID = ssidNetwork;
        }
        if (!TextUtils.isEmpty(bssid)) {
            wifiConfig.BSSID = bssid;
        } else {
            wifiConfig.hiddenSSID = true;
        }
        // The quoted form is how WifiConfiguration marks an ASCII passphrase. The password is
        // wrapped unconditionally.
        wifiConfig.preSharedKey = "\"" + password + "\"";

        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

        addNetworkWithConfig(wifiConfig, hostname);
    }

    /**
     * Chooses by the scan capabilities text. Any occurrence of WPA2-PSK or WPA-PSK, as in
     * "[WPA2-PSK-CCMP][ESS]", goes to connectWpaPskNetwork; every other string goes to
     * connectOpenNetwork. cap must not be null. The argument order differs between the two
     * targets.
     */
    public static void connectNetworkBySecurity(String cap, String ssidNetwork, String bssid, String password, String hostname) {
        boolean isProtected = cap.contains("WPA2-PSK") || cap.contains("WPA-PSK");
        if (isProtected) {
            connectWpaPskNetwork(ssidNetwork, bssid, password, hostname);
        } else {
            connectOpenNetwork(bssid, ssidNetwork, hostname);
        }
    }

    public static boolean startScan() {
        boolean ret = false;
        try {
            // Returns false both when the platform refuses the scan and when the call throws.
            ret = DmZapyaSDK.wifiManager().startScan();
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Starts the AP with the given config. It returns true at once if the AP is already enabling.
     * Otherwise it turns station Wi-Fi off, stores the config via hidden setWifiApConfiguration,
     * then calls hidden setWifiApEnabled(config, true). A Boolean false from either call yields
     * false. Reflection failures on the first call are ignored; on the second they are rethrown
     * unchecked via sneakyThrow.
     */
    public static boolean startHotspot(WifiConfiguration wifiConfiguration) {
        if (wifiConfiguration == null) {
            return false;
        }

        if (getApState() == apStateEnabling) {
            // start already in progress
            return true;
        }

        if (WifiUtils.isWifiEnabled()) {
            // turn wifi off before starting the hotspot
            DmZapyaSDK.wifiManager().disconnect();
            DmZapyaSDK.wifiManager().setWifiEnabled(false);
        }
        if (wifiConfiguration != null) {
            Class[] wclasses = {WifiConfiguration.class};
            try {
                // try to apply given wifi configuration
                Method setconf = DmZapyaSDK.wifiManager().getClass().getDeclaredMethod("setWifiApConfiguration", wclasses);
                Object ret = setconf.invoke(DmZapyaSDK.wifiManager(), wifiConfiguration);
                if (ret instanceof Boolean && !((Boolean) ret)) {
                    return false;
                }
            } catch (Exception ignore) {
            }
        }

        Class[] classesSet = {WifiConfiguration.class, boolean.class};
        try {
            Method start = DmZapyaSDK.wifiManager().getClass().getDeclaredMethod("setWifiApEnabled", classesSet);
            Object ret = start.invoke(DmZapyaSDK.wifiManager(), wifiConfiguration, true);
            // A Boolean.FALSE result gives false. Boolean.TRUE, null or a void result all count as
            // success.
            return !(ret instanceof Boolean && !((Boolean) ret));
        } catch (Exception e) {
            // sneakyThrow always throws. The throw keyword here only lets the method end without a
            // return value.
            throw sneakyThrow(e);
        }
    }

    /**
     * True only for non-empty strings made entirely of digits and uppercase A–F. For example,
     * "1F3A" passes, while "1f3a" and "0x1F" fail. The pattern is compiled on every call.
     */
    public static boolean isHexString(String str) {
        if (str == null || str.length() == 0)
            return false;

        Pattern p = Pattern.compile("[0-9A-F]*");
        Matcher m = p.matcher(str);
        return m.matches();
    }

    /**
     * Accepts a non-loopback, non-multicast address whose text is four dot-separated groups of 1–3
     * digits, such as 192.168.43.1. IPv6 text fails the pattern. Only digit counts are checked,
     * not the 0–255 range.
     */
    private static boolean isIpv4Address(InetAddress wifiAddress) {
        return !wifiAddress.isLoopbackAddress()
                && !wifiAddress.isMulticastAddress()
                    && wifiAddress.getHostAddress() != null
                    && wifiAddress.getHostAddress().matches("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b");
    }


    public static List<ScanResult> getScanResults() {
        List<ScanResult> ret = null;
        try {
            // Null means either the platform returned none or the call threw, so callers must
            // check for null.
            ret = DmZapyaSDK.wifiManager().getScanResults();
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    /**
     * Stores the AP config through hidden setWifiApConfiguration without starting the AP. A null
     * config does nothing. Any Boolean result is ignored, and failures are logged rather than
     * thrown.
     */
    public static void setApConfiguration(WifiConfiguration wifiConfiguration) {
        Class[] wclasses = {WifiConfiguration.class};
        if (wifiConfiguration != null) {
            try {
                // try to apply given wifi configuration
                Method setconf = DmZapyaSDK.wifiManager().getClass().getDeclaredMethod("setWifiApConfiguration", wclasses);
                setconf.invoke(DmZapyaSDK.wifiManager(), wifiConfiguration);
            } catch (Exception e) {
                DebugLog.logError("WifiUtils","set ap config :" + e);
            }
        }
    }

    /**
     * Finds a saved network by SSID. If found, it disconnects and enables that network with
     * disableOthers=true. It then reassociates on API 23 and up, or reconnects below. True means
     * the commands were issued, not that the link is up. An unknown SSID is logged and gives
     * false.
     */
    public static boolean connectToSsid(String ssid) {
        boolean ret = false;
        int networkId = WifiUtils.findNetworkId(ssid);
        if (networkId < 0) {
            DebugLog.logError("WifiUtils","can't find network " + ssid);
            ret = false;
        } else {
            ret = true;
            DmZapyaSDK.wifiManager().disconnect();
            DmZapyaSDK.wifiManager().enableNetwork(networkId, true);
            if (Build.VERSION.SDK_INT >= 23) {
                DmZapyaSDK.wifiManager().reassociate();
            } else {
                DmZapyaSDK.wifiManager().reconnect();
            }
        }
        return ret;
    }

    /**
     * Quotes a bare ssid to match the stored form, then returns the networkId of the first saved
     * network with that SSID. It returns -1 when nothing matches or the configured list cannot be
     * read.
     */
    public static int findNetworkId(String ssid) {
        final WifiManager wifiManager = DmZapyaSDK.wifiManager();
        try {
            if (ssid != null && !ssid.startsWith("\"")) {
                ssid = "\"" + ssid + "\"";
            }
            final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration config : configuredNetworks) {
                if (TextUtils.equals(config.SSID, ssid)) {
                    return config.networkId;
                }
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Returns "" only when reading the connection info throws. Otherwise it returns getSsid's
     * result, which may be null when disconnected.
     */
    public static String getCurrentSsid() {
        String currentSsid = "";
        try {
            currentSsid = WifiUtils.getSsid(DmZapyaSDK.wifiManager().getConnectionInfo());
        } catch (Throwable e) {
        }
        return currentSsid;
    }

    /**
     * Calls WifiConfiguration.hasNoInternetAccess by reflection on API 22 and up. Older levels and
     * any reflection failure report false.
     */
    private static boolean isNoInternetAccess(WifiConfiguration wifiConfig) {
        if (Build.VERSION.SDK_INT < 22) {
            return false;
        }
        boolean hasNoInternet = false;
        try {
            Method mHasNoInternetAccess = WifiConfiguration.class.getMethod("hasNoInternetAccess");
            hasNoInternet = (boolean) mHasNoInternetAccess.invoke(wifiConfig);
        } catch (Exception ignore) {
        }
        return hasNoInternet;
    }

    /**
     * Deletes every saved network whose SSID equals the quoted form of ssid. Empty input does
     * nothing. Matching IDs are gathered first and removed in a second pass. No saveConfiguration
     * follows here.
     */
    public static void removeNetworksBySsid(final String ssid) {
        if (TextUtils.isEmpty(ssid))
            return;
        WifiManager wm = DmZapyaSDK.wifiManager();
        try {
            String s_ssid = ssid;
            if (!ssid.startsWith("\"")) {
                s_ssid = "\"" + ssid + "\"";
            }
            ArrayList<Integer> netids = new ArrayList<>();
            List<WifiConfiguration> configs = wm.getConfiguredNetworks();
            for (WifiConfiguration config : configs) {
                if (config.SSID == null)
                    continue;
                if (config.SSID.equals(s_ssid)) {
                    netids.add(config.networkId);
                }
            }
            if (netids.size() > 0) {
                for (int i = 0; i < netids.size(); i++) {
                    wm.removeNetwork(netids.get(i));
                }
            }
        } catch (Exception e) {
        }
    }

    public static boolean isApEnabled() {
        // A failed state read yields apStateDisabled, so this returns false whenever the state
        // cannot be read.
        int state = getApState();
        return WifiUtils.apStateEnabled == state;
    }

    /**
     * Waits up to about 2 s (20 × 100 ms) for station Wi-Fi to report enabled; an interrupted
     * sleep does not count as a wait. If the device is not already on ssid and that saved entry is
     * flagged no-internet, it enables that network exclusively. It always reassociates, and
     * re-enables all networks 500 ms later after a forced enable.
     */
    public static void reconnectToNetwork(String ssid) {
        int waits = 0;
        while (waits < 20 && getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            try {
                Thread.sleep(100);
                waits++;
            } catch (InterruptedException ignore) {
            }
        }
        boolean checkNoInternet = false;
        String currentSsid = getCurrentSsid();
        if (!TextUtils.equals(currentSsid, ssid)) {
            WifiConfiguration savedWifiConf = findConfiguredNetwork(ssid);
            if (savedWifiConf != null && isNoInternetAccess(savedWifiConf)) {
                DmZapyaSDK.wifiManager().disconnect();
                DmZapyaSDK.wifiManager().enableNetwork(savedWifiConf.networkId, true);
                DmZapyaSDK.wifiManager().saveConfiguration();
                checkNoInternet = true;
            }
        }

        DmZapyaSDK.wifiManager().reassociate();
        if (checkNoInternet) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            enableAllNetworks();
        }
    }

    public static boolean isApEnabling() {
        int state = getApState();
        return WifiUtils.apStateEnabling == state;
    }

    /**
     * Returns the first saved config whose SSID equals ssid exactly, with no quotes added. It
     * returns null when nothing matches or the list cannot be read.
     */
    private static WifiConfiguration findConfiguredNetwork(String ssid) {
        final WifiManager wifiManager = DmZapyaSDK.wifiManager();
        try {
            final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration config : configuredNetworks) {
                if (TextUtils.equals(config.SSID, ssid)) {
                    return config;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }


    public static boolean isWifiEnabled() {
        return DmZapyaSDK.wifiManager().isWifiEnabled();
    }

    public static WifiInfo getConnectionInfo() {
        return DmZapyaSDK.wifiManager().getConnectionInfo();
    }

    /**
     * Reads the hidden getWifiApState. On any failure it reports apStateDisabled, so an unreadable
     * state looks like a disabled AP to isApEnabled and disableApAndWait.
     */
    public static int getApState() {
        int ret = WifiUtils.apStateDisabled;
        try {
            Method getWifiApState = DmZapyaSDK.wifiManager().getClass().getMethod("getWifiApState");
            ret = (Integer) getWifiApState.invoke(DmZapyaSDK.wifiManager());
        } catch (Exception e) {
        }
        return ret;
    }

    public static int getWifiState() {
        DmZapyaSDK.wifiManager().getWifiState();
        return DmZapyaSDK.wifiManager().getWifiState();
    }

    /**
     * Calls hidden setWifiApEnabled(null, false). Unlike startHotspot, reflection errors surface
     * as the declared checked exceptions.
     */
    public static void stopHotspot() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        final Class[] booleanArgs = new Class[2];
        booleanArgs[0] = WifiConfiguration.class;
        booleanArgs[1] = boolean.class;
        final Method setWifiApEnabled = DmZapyaSDK.wifiManager().getClass().getDeclaredMethod("setWifiApEnabled", booleanArgs);
        setWifiApEnabled.invoke(DmZapyaSDK.wifiManager(), null, false);
    }

    /**
     * Same as stopHotspot, but every exception is swallowed.
     */
    public static void stopHotspotQuietly() {
        try {
            stopHotspot();
        } catch (Exception e) {
        }
    }

    public static void enableWifi() {
        // Requests enabling only when the state is neither ENABLING nor ENABLED, so repeated calls
        // send no further request during a transition.
        if (DmZapyaSDK.wifiManager().getWifiState() != WifiManager.WIFI_STATE_ENABLING && DmZapyaSDK.wifiManager().getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            DmZapyaSDK.wifiManager().setWifiEnabled(true);
        }
    }

    public static void disableWifi() {
        // Requests disabling only when the state is neither DISABLING nor DISABLED.
        if (DmZapyaSDK.wifiManager().getWifiState() != WifiManager.WIFI_STATE_DISABLING && DmZapyaSDK.wifiManager().getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
            DmZapyaSDK.wifiManager().setWifiEnabled(false);
        }
    }

    /**
     * Uses the same lookup as the start of createApConfig, but returns null instead of a new
     * config when nothing is available.
     */
    public static WifiConfiguration getApConfiguration() {
        WifiManager wifiManager = DmZapyaSDK.wifiManager();
        WifiConfiguration wifiConfig = null;
        try {
            Method getWifiApConfiguration = wifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
            Object r = getWifiApConfiguration.invoke(wifiManager);
            if (r != null && r instanceof WifiConfiguration) {
                wifiConfig = (WifiConfiguration) r;
            }
        } catch (Exception e) {
        }
        return wifiConfig;
    }

    public static String getMacNoSeparators() {
        // Uppercases the MAC and drops colons and dots, so aa:bb:cc:00:11:22 becomes AABBCC001122.
        // A null MAC stays null.
        String wlanMac = MacAddressUtil.getMacAddress();
        if (wlanMac != null) {
            wlanMac = wlanMac.toUpperCase().replaceAll(":", "").replaceAll("\\.", "");
        }
        return wlanMac;
    }

    /**
     * Get hotspot's default network IP address
     *
     * @throws SocketException
     */
    public static String getHotspotIp() throws SocketException {
        // A failure reading the tethered interface names becomes a SocketException. An empty or
        // null result returns null instead.
        String[] hotspotIfaces = null;
        try {
            hotspotIfaces = MacAddressUtil.getTetheredInterfaces(DmZapyaSDK.getContext());
        } catch (Exception e) {
            throw new SocketException();
        }
        if (hotspotIfaces == null || hotspotIfaces.length == 0) {
            return null;
        }
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                String name = intf.getName();
                if (MacAddressUtil.containsString(name, hotspotIfaces)) {
                    Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                    if (enumIpAddr != null) {
                        while (enumIpAddr.hasMoreElements()) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (isIpv4Address(inetAddress)) {
                                String hstAddr = inetAddress.getHostAddress();
                                if (hstAddr != null && hstAddr.endsWith(".1")) {
                                    return inetAddress.getHostAddress();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }


    public static String getWifiIpAddress() {
        String ip = "";
        WifiInfo info = DmZapyaSDK.wifiManager().getConnectionInfo();
        if (info == null) {
            return ip;
        }
        // getIpAddress packs the address into an int, and 0 means none, which leaves the result as
        // "". Any other value is turned into dotted text by Formatter.formatIpAddress.
        int ipi = info.getIpAddress();
        if (ipi != 0) {
            ip = Formatter.formatIpAddress(ipi);
        }
        return ip;
    }

    /**
     * Returns the first IPv4 address on any interface whose name contains "p2p". It returns ""
     * when none is found or enumeration fails.
     */
    public static String getP2pIpAddress() {
        String p2pIp = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                String name = intf.getName();
                if (!name.contains("p2p")) {
                    continue;
                }
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                if (enumIpAddr != null) {
                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (isIpv4Address(inetAddress)) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }

        } catch (Exception ignored) {
        }
        return p2pIp;
    }

    /**
     * Stops the AP, then polls up to 5 times at 500 ms (about 2.5 s) until getApState reports
     * disabled. After each sleep, if the state is neither disabled nor disabling, the stop request
     * is sent again. It returns quietly when the polls run out. Exceptions from stopHotspot
     * propagate.
     */
    public static void disableApAndWait() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        stopHotspot();
        int waits = 0;
        while (waits < 5 && getApState() != apStateDisabled) {
            try {
                Thread.sleep(500);
                waits++;
            } catch (InterruptedException e) {
            }
            if (getApState() != apStateDisabled && getApState() != apStateDisabling) {
                stopHotspot();
            }
        }
    }

    /**
     * Return codes of getBandSupport. bandFiveGhz is 0, the opposite of the apBand value
     * createApConfig writes for five mode.
     */
    public static int bandFiveGhz = 0;
    public static int bandTwoGhz = 1;
    public static int bandUnknown = -1;

    /**
     * On API 21 and up this asks is5GHzBandSupported directly. Older levels call the hidden
     * isDualBandSupported, and only that path can return bandUnknown, when reflection fails.
     */
    public static int getBandSupport() {
        int ret;

        if (Build.VERSION.SDK_INT >= 21) {
            ret = DmZapyaSDK.wifiManager().is5GHzBandSupported() ? WifiUtils.bandFiveGhz : WifiUtils.bandTwoGhz;
        } else {
            try {
                Method m = WifiManager.class.getMethod("isDualBandSupported");
                ret = ((Boolean) m.invoke(DmZapyaSDK.wifiManager())) ? WifiUtils.bandFiveGhz : WifiUtils.bandTwoGhz;
            } catch (Exception e) {
                ret = WifiUtils.bandUnknown;
            }
        }

        return ret;
    }

    public static void resetFrequencyBand() {
        try {
            // Invokes the hidden setFrequencyBand with arguments 0 and false. Absence of the
            // method or any failure is ignored.
            Method reset = WifiManager.class.getMethod("setFrequencyBand", int.class, boolean.class);
            reset.invoke(DmZapyaSDK.wifiManager(), 0, false);
        } catch (Exception ignored) {
        }
    }

    public static boolean isWifiDirectSupported() {
        // Below API 16 this reports false without asking. Otherwise it checks the package
        // manager's Wi-Fi Direct feature flag, and any throwable gives false.
        if (Build.VERSION.SDK_INT < 16) {
            return false;
        }
        try {
            return DmZapyaSDK.getContext().getPackageManager().hasSystemFeature("android.hardware.wifi.direct");
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Reads the hidden getChannelList and keeps channel numbers of 36 or more, so [1, 6, 36, 149]
     * gives [36, 149]. If the method, the list or any channelNum read fails, it returns null
     * rather than a partial list. It returns an empty list when no channel reaches 36.
     */
    public static List<Integer> get5GhzChannels() {
        List<Integer> allowedChannels = null;
        try {
            Method m = DmZapyaSDK.wifiManager().getClass().getDeclaredMethod("getChannelList");
            List<?> channels = (List<?>) m.invoke(DmZapyaSDK.wifiManager());
            allowedChannels = new ArrayList<>();
            for (Object o : channels) {
                Field f = o.getClass().getField("channelNum");
                f.setAccessible(true);
                int num = f.getInt(o);
                if (num >= 36) {
                    allowedChannels.add(num);
                }
            }
        } catch (Throwable e) {
            allowedChannels = null;
        }
        return allowedChannels;
    }

    /**
     * Returns one more than the highest saved priority, so a maximum of 7 gives 8. Only an exact
     * 9999 is held at 9999. A null list gives 0 and an empty list gives 1.
     */
    private static int nextPriority() {
        int priority = 0;
        List<WifiConfiguration> configuredNetworks = DmZapyaSDK.wifiManager().getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration config : configuredNetworks) {
                if (config.priority > priority) {
                    priority = config.priority;
                }
            }
            if (priority == 9999) return 9999;
            else return priority + 1;
        }
        return priority;
    }

    /**
     * Enables each saved network with disableOthers=false, undoing the exclusive enable done by
     * connectSavedNetwork and reconnectToNetwork, then saves. A null list throws inside the try,
     * and nothing is saved.
     */
    private static void enableAllNetworks() {
        WifiManager wifiManager = DmZapyaSDK.wifiManager();
        try {
            final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration config : configuredNetworks) {
                wifiManager.enableNetwork(config.networkId, false);
            }
            wifiManager.saveConfiguration();
        } catch (Exception ignore) {
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception object, checked or not, is
        // thrown unchanged. The declared RuntimeException return value is never produced.
        throw (T) thrown;
    }
}
