/*
 * A process-wide singleton over one multi-process SharedPreferences file, created from the SDK
 * context on first use, so that context must be set before getInstance is called. It stores
 * network settings (a static IP flag, hotspot and P2P addresses with built-in defaults, and a P2P
 * tail value), the cached device id and a per-device SSID tag. Every write goes through
 * commitEditor.
 */
package com.brivanix.sdk.broadcast;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.brivanix.sdk.api.DmZapyaSDK;

import java.security.MessageDigest;
import java.util.Random;

public class LocalPrefs {
    private SharedPreferences prefs;

    private static LocalPrefs instance;

    private LocalPrefs() {
        prefs=DmZapyaSDK.getContext().getSharedPreferences("BrivaNixApi", Context.MODE_MULTI_PROCESS);
    }

    public static synchronized LocalPrefs getInstance() {
        if (instance == null) {
            instance = new LocalPrefs();
        }
        return instance;
    }

    public void setStaticIpFlag(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("static_ip_flag2", flag);
        commitEditor(editor);
    }

    /**
     * Defaults to true when never set.
     */
    public boolean isStaticIpFlag() {
        return prefs.getBoolean("static_ip_flag2", true);
    }

    public void setLocalHostIp(String ip_addr) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("local_host_ip_address", ip_addr);
        commitEditor(editor);
    }

    public String getDefaultHostIp() {
        return getLocalHostIp("192.168.43.1");
    }

    /**
     * With no stored address, the system property brivanix.hotspot.ip (set by host runs and tests
     * to this machine, e.g. 127.0.0.1) stands for the hotspot's address before the default.
     */
    public String getLocalHostIp(String defaultIp) {
        String local_ip =  prefs.getString("local_host_ip_address", "");

        if (!TextUtils.isEmpty(local_ip)) {
            return local_ip;
        } else {
            return System.getProperty("brivanix.hotspot.ip", defaultIp);
        }
    }

    public void setLocalP2pIp(String ip_addr) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("local_p2p_ip_address", ip_addr);
        commitEditor(editor);
    }

    public String getDefaultP2pIp() {
        return getLocalP2pIp("192.168.49.1");
    }

    public String getLocalP2pIp(String defaultIp) {
        String local_ip =  prefs.getString("local_p2p_ip_address", "");

        // An empty stored string counts as unset and yields defaultIp.
        if (!TextUtils.isEmpty(local_ip)) {
            return local_ip;
        } else {
            return defaultIp;
        }
    }

    public void commitEditor(SharedPreferences.Editor editor) {
        // apply writes asynchronously on API levels above 8; older levels use the synchronous
        // commit.
        if (Build.VERSION.SDK_INT > 8){
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public void setImeiCache(String imei) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("imeiCache", imei);
        commitEditor(editor);
    }

    public String getImeiCache() {
        return prefs.getString("imeiCache", null);
    }

    private int computeSsidTag() {
        String mac = WifiUtils.getMacNoSeparators();
        if (!TextUtils.isEmpty(mac)) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] digest = md.digest(mac.getBytes());
                // Uses the first MD5 byte of the MAC, a signed value from -128 to 127; without a
                // MAC, or if hashing fails, a time-seeded random int is used instead.
                return digest[0];
            } catch (Exception e) {

            }
        }
        Random rand = new Random(System.currentTimeMillis());
        return rand.nextInt();
    }

    public int getSsidTag() {
        int tag = 0;
        String tag_saved = prefs.getString("ssid_tag", null);
        if (TextUtils.isEmpty(tag_saved)) {
            tag = computeSsidTag();
            SharedPreferences.Editor editor = prefs.edit();
            // The full int is saved as a decimal string, so a random fallback stays fixed once
            // stored.
            editor.putString("ssid_tag", "" + tag);
            commitEditor(editor);

            // we just take the lower byte
            tag = tag & 0xff;
        } else {
            try {
                // An unparsable stored string leaves tag at 0.
                tag = Integer.valueOf(tag_saved).intValue();
                tag = tag & 0xff;
            } catch (Exception e) {

            }
        }
        return tag;
    }

    public void setP2pTailCut(int v) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("p2p_tail_cut", v);
        commitEditor(editor);
    }

    public int getP2pTailCut() {
        return prefs.getInt("p2p_tail_cut", 0);
    }
}
