/*
 * Wraps one user record as a USER protocol message, either parsed from a serialized string or
 * built for an add, update or delete. The operation travels as the message method, and the user
 * travels as a one-element JSON array of contents.
 */
package com.brivanix.sdk.connection;

import com.brivanix.sdk.api.DmUserHandle;

import org.json.JSONArray;
import org.json.JSONException;

public class UserProtocol extends ProtocolMessage {
    private DmUserHandle user;

    public UserProtocol(String serialized) {
        super(serialized, "USER", "0.1", "Protocol:USER/");
    }

    /**
     * An operation code other than the three known ones leaves the method null.
     */
    public UserProtocol(int method) {
        super("", "N/A", "N/A");

        String m = null;
        switch (method) {
            case DmUserHandle.OP_ADD:
                m = "ADD";
                break;
            case DmUserHandle.OP_CHANGE:
                m = "UPDATE";
                break;
            case DmUserHandle.OP_REMOVE:
                m = "DELETE";
                break;
        }
        setMethod(m);
        setProtocolName("USER");
        setProtocolVersion("0.1");
    }

    @Override
    protected JSONArray buildContents() {
        // Without a user the contents are null rather than an empty array.
        JSONArray ca = null;
        if (user != null) {
            ca = new JSONArray();
            ca.put(user.toJson());
        }
        return ca;
    }

    public void setUser(DmUserHandle user) {
        this.user = user;
    }

    @Override
    protected void parseContents(JSONArray ca) {
        // Anything but exactly one element marks the message invalid and leaves the user unset.
        if (ca == null || ca.length() != 1) {
            valid = false;
            return;
        }
        try {
            user = new DmUserHandle(ca.getJSONObject(0));
        } catch (JSONException e) {
            valid = false;
        }
    }

    /**
     * Returns true only when a valid message's user had a different address, which is then
     * overwritten.
     */
    public boolean updateIp(String ip) {
        if (!valid || user == null || ip == null) {
            return false;
        }
        if (ip.equals(user.getIpAddr())) {
            return false;
        }
        user.setIpAddr(ip);
        return true;
    }

    public DmUserHandle getUser() {
        return user;
    }

    /**
     * Reverses the constructor's mapping, returning -1 for any other method.
     */
    public int getMethodCode() {
        String m = getMethod();
        if ("ADD".equals(m)) {
            return DmUserHandle.OP_ADD;
        }
        if ("UPDATE".equals(m)) {
            return DmUserHandle.OP_CHANGE;
        }
        if ("DELETE".equals(m)) {
            return DmUserHandle.OP_REMOVE;
        }
        return -1;
    }

    @Override
    public String toString() {
        return packetize();
    }
}
