/*
 * Keeps the local user and a list of remote users, and finds users by IP address or by IMEI with
 * progressively looser matching. The local user is built from the device model and kept apart from
 * the list, but the IP and IMEI lookups check it before the list. The list is copy-on-write, so
 * lookups iterate a snapshot while other threads add or remove users; getUsers also hands out a
 * separate ArrayList copy.
 */
package com.brivanix.sdk.connection;

import android.os.Build;
import android.text.TextUtils;

import com.brivanix.sdk.api.DmBaseProfile;
import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserManager {
    private List<DmUserHandle> users = new CopyOnWriteArrayList<DmUserHandle>();
    private DmUserHandle localUser;

    public UserManager() {
        DmBaseProfile profile = new DmBaseProfile(Build.MODEL);
        localUser = new DmUserHandle(profile);
    }

    /**
     * True only for a 12-character suffix that the IMEI ends with, ignoring case; an IMEI shorter
     * than 12 characters fails.
     */
    private static boolean matchImeiSuffix(String suffix, String imei) {
        return suffix != null && suffix.length() != 0 && suffix.length() == 12
                && imei != null && imei.length() != 0 && imei.length() >= suffix.length()
                && imei.toLowerCase().endsWith(suffix.toLowerCase());
    }

    public DmUserHandle removeByIp(String addr) {
        DmUserHandle user = findByIp(addr);
        if (user != null) {
            removeUser(user);
        }
        return user;
    }

    /**
     * Builds a user with DmUserHandle.makeFakedUser, gives it the fixed IP address shown and adds
     * it to the list.
     */
    public DmUserHandle addFakeUser(String name, int type) {
        DmUserHandle user = DmUserHandle.makeFakedUser(name, type);
        user.setIpAddr("4.3.2.1");
        addUser(user);
        return user;
    }

    public void clearUsers() {
        users.clear();
    }

    public void addUser(DmUserHandle user) {
        users.add(user);
    }

    /**
     * Matches by equals() and returns the stored instance rather than the argument.
     */
    public DmUserHandle findUser(DmUserHandle user) {
        Iterator<DmUserHandle> it = users.iterator();
        while (it.hasNext()) {
            DmUserHandle u = it.next();
            if (u.equals(user)) {
                return u;
            }
        }
        return null;
    }

    public List<DmUserHandle> getUsers() {
        return new ArrayList<>(users);
    }

    public void setLocalIp(String addr) {
        localUser.setIpAddr(addr);
    }

    public int getUserCount() {
        return users.size();
    }

    /**
     * Returns null and changes nothing when no stored user equals the argument.
     */
    public DmUserHandle removeUser(DmUserHandle user) {
        DmUserHandle pu = findUser(user);
        if (pu != null) {
            users.remove(user);
        }
        return pu;
    }

    /**
     * Null or empty addresses never match, and the local user wins over a remote user with the
     * same address.
     */
    public DmUserHandle findByIp(String addr) {
        if (TextUtils.isEmpty(addr)) {
            return null;
        }
        if (addr.equals(localUser.getIpAddr())) {
            return localUser;
        }
        Iterator<DmUserHandle> it = users.iterator();
        while (it.hasNext()) {
            DmUserHandle user = it.next();
            if (addr.equals(user.getIpAddr())) {
                return user;
            }
        }
        return null;
    }

    public DmUserHandle getLocalUser() {
        return localUser;
    }

    /**
     * Tries three passes in order: an exact match with the local user checked first, then either
     * IMEI being a prefix of the other, then the last 12 characters.
     */
    public DmUserHandle findByImei(String imei) {
        if (imei == null || imei.length() == 0) {
            return null;
        }
        if (imei.equals(localUser.getUserProfile().getImei())) {
            return localUser;
        }
        Iterator<DmUserHandle> it = users.iterator();
        while (it.hasNext()) {
            DmUserHandle user = it.next();
            if (imei.equals(user.getUserProfile().getImei())) {
                return user;
            }
        }
        it = users.iterator();
        while (it.hasNext()) {
            DmUserHandle user = it.next();
            String ui = user.getUserProfile().getImei();
            // Users without an IMEI are skipped so they cannot prefix-match every query; e.g. a
            // stored 35012345 matches the query 3501234567.
            if (!TextUtils.isEmpty(ui) && (imei.startsWith(ui) || ui.startsWith(imei))) {
                return user;
            }
        }
        // E.g. the 15-character IMEI 350123456789012 is cut to its last 12 characters,
        // 123456789012, and matched by suffix against the local user and then the list.
        if (imei != null && imei.length() >= 12) {
            imei = imei.substring(imei.length() - 12, imei.length());
            DmUserHandle user = findByImeiSuffix(imei);
            if (user != null) {
                return user;
            }
        }
        return null;
    }

    /**
     * Accepts only a 12-character key and compares it, ignoring case, against the end of each
     * IMEI, local user first.
     */
    public DmUserHandle findByImeiSuffix(String imei) {
        if (imei == null || imei.length() == 0 || imei.length() != 12) {
            return null;
        }
        if (matchImeiSuffix(imei, localUser.getUserProfile().getImei())) {
            return localUser;
        }

        Iterator<DmUserHandle> it = users.iterator();
        while (it.hasNext()) {
            DmUserHandle user = it.next();
            if (matchImeiSuffix(imei, user.getUserProfile().getImei())) {
                return user;
            }
        }
        return null;
    }

    public String getLocalDisplayName() {
        return localUser.getUserProfile().getDisplayName();
    }

    /**
     * Logs each user's toString() between start and end markers, only in SDK debug mode.
     */
    public void dumpUsers() {
        if (!DmZapyaSDK.debugMode) {
            return;
        }
        Iterator<DmUserHandle> it = users.iterator();
        DebugLog.logDebug("dump_user", "------START-----");
        while (it.hasNext()) {
            DmUserHandle h = it.next();
            DebugLog.logDebug("dump_user", h.toString());
        }
        DebugLog.logDebug("dump_user", "-------END-----");
    }
}
