/*
 * Builds outgoing control Packets from JSON or plain strings and parses incoming ones back into
 * SDK objects. Each create method encodes a body with String.getBytes and stamps it with a numeric
 * type and the next value of a shared static sequence counter. Several command kinds share type 10
 * and are told apart by their "command" field. Parse methods reject a packet with no content and
 * wrap JSON failures in ProtocolException, so callers handle one checked exception type. The
 * nested classes are plain result holders that the parse methods fill in.
 */
package com.brivanix.sdk.connection;

import android.text.TextUtils;

import com.brivanix.sdk.api.DmFspMsg;
import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmWlanUser;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlPacketFactory {

    /**
     * Incremented once per created packet in call order, so the first packet gets 0 and the next
     * 1. It is never reset, and after Integer.MAX_VALUE it wraps to negative values.
     */
    private static int sequence = 0;

    public static Packet createConfirmLoginPacket() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("command", "ConfirmLogin");
        return createPacket(10, json.toString(), null);
    }

    /**
     * A null body gives a packet with null content, which the parse methods reject as "body is
     * empty". getBytes uses the platform default charset, matching the new String(...) decoding in
     * the parse methods.
     */
    private static Packet createPacket(int type, String body, String target) {
        byte[] content = null;
        if(body != null) {
            content = body.getBytes();
        }

        return new Packet(type, sequence++, content, target);
    }

    public static Packet createUserPacket(DmUserHandle user) {
        return createPacket(5, user.toString(), null);
    }

    public static Packet createInviteRequestPacket(DmWlanUser user) {
        return createPacket(12, user.toString(), null);
    }

    /**
     * A granted reply uses packet type 2 and a denied one type 1. The user travels as its string
     * form inside the JSON, so the receiver parses it a second time (see parseInviteResponse).
     */
    public static Packet createInviteResponsePacket(DmWlanUser user, boolean granted, int reason) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("user", user.toString());
        json.put("isGranted", granted);
        json.put("reason", reason);
        Packet packet;
        if(granted) {
            packet = createPacket(2, json.toString(), null);
        } else {
            packet = createPacket(1, json.toString(), null);
        }

        // Invite replies get priority 12, while user-list replies get 5.
        packet.setPriority(12);
        return packet;
    }

    public static Packet createRawMessagePacket(String message) {
        return createPacket(4, message.toString(), null);
    }

    /**
     * users is only read when granted is true, so it may be null for a denial. Each user is stored
     * as a JSON string element, which parseUserListResponse undoes with a second parse per entry.
     */
    public static Packet createUserListPacket(boolean granted, int reason, List<DmUserHandle> users, String to) throws JSONException {
        JSONObject json = new JSONObject();
        if(granted) {
            JSONArray userArray = new JSONArray();
            Iterator<DmUserHandle> iterator = users.iterator();

            while(iterator.hasNext()) {
                DmUserHandle user = iterator.next();
                userArray.put(user.toString());
            }

            json.put("userList", userArray);
        }

        json.put("isGranted", granted);
        json.put("reason", reason);
        // to may be null, and JSONObject.put with a null value removes the key, so the receiver's
        // optString then yields an empty string.
        json.put("to", to);
        Packet packet;
        if(granted) {
            packet = createPacket(2, json.toString(), null);
        } else {
            packet = createPacket(1, json.toString(), null);
        }

        packet.setPriority(5);
        return packet;
    }

    /**
     * The body must be a JSON object describing a user. Malformed JSON becomes a ProtocolException
     * carrying the parser message.
     */
    public static DmUserHandle parseUserPacket(Packet packet) throws ProtocolException {
        if(packet.getContent() == null) {
            throw new ProtocolException("body is empty");
        } else {
            String body = new String(packet.getContent());

            try {
                JSONObject json = new JSONObject(body);
                return new DmUserHandle(json);
            } catch (JSONException e) {
                throw new ProtocolException(e.getMessage());
            }
        }
    }

    public static ControlPacketFactory.UserListResponse parseUserListResponse(Packet packet) throws ProtocolException {
        if(packet.getContent() == null) {
            throw new ProtocolException("body is empty");
        } else {
            ControlPacketFactory.UserListResponse response = new ControlPacketFactory.UserListResponse();
            String body = new String(packet.getContent());

            try {
                JSONObject json = new JSONObject(body);
                response.granted = json.optBoolean("isGranted");
                response.reason = json.optInt("reason");
                response.to = json.optString("to");
                if(response.granted) {
                    // userList is read as text and re-parsed, because getString on an array value
                    // returns its JSON text. A granted reply without userList throws here and
                    // becomes a ProtocolException, while a denied reply leaves userList null.
                    JSONArray userArray = new JSONArray(json.getString("userList"));
                    response.userList = new ArrayList<>();

                    for(int index = 0; index < userArray.length(); ++index) {
                        // Each element is itself a JSON string that must parse into a user object.
                        DmUserHandle user = new DmUserHandle(new JSONObject(userArray.getString(index)));
                        response.userList.add(user);
                    }
                }

                return response;
            } catch (JSONException e) {
                throw new ProtocolException(e.getMessage());
            }
        }
    }

    public static Packet createLogoutPacket(DmUserHandle user) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("command", "Logout");
        json.put("commandContent", user.toJson());
        return createPacket(10, json.toString(), null);
    }

    public static Packet createMessagePacket(String message) {
        return createPacket(7, message.toString(), null);
    }

    /**
     * command is required. Only Logout and the two heartbeat commands carry a user; any other
     * command, such as ConfirmLogin, leaves user null and maxMissHeartBeat 0.
     */
    public static ControlPacketFactory.ParsedCommand parseCommand(Packet packet) throws ProtocolException {
        if(packet.getContent() == null) {
            throw new ProtocolException("body is empty");
        } else {
            ControlPacketFactory.ParsedCommand parsed = new ControlPacketFactory.ParsedCommand();
            String body = new String(packet.getContent());

            try {
                JSONObject json = new JSONObject(body);
                parsed.command = json.getString("command");
                if("Logout".equals(parsed.command)) {
                    parsed.user = new DmUserHandle(json.getJSONObject("commandContent"));
                } else if("HostHeartBeat".equals(parsed.command)) {
                    parsed.user = new DmUserHandle(json.getJSONObject("commandContent"));
                } else if("ClientHeartBeat".equals(parsed.command)) {
                    parsed.user = new DmUserHandle(json.getJSONObject("commandContent"));
                    // Only ClientHeartBeat reads the peer's miss limit. HostHeartBeat also sends
                    // maxMissHeartBeat, but it is not read here and stays 0.
                    parsed.maxMissHeartBeat = json.optInt("maxMissHeartBeat");
                }

                return parsed;
            } catch (Exception e) {
                throw new ControlPacketFactory.ProtocolException(e.getMessage());
            }
        }
    }

    public static Packet createHostHeartBeatPacket(DmUserHandle user) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("command", "HostHeartBeat");
        // Both heartbeat packets advertise a limit of 4 missed beats.
        json.put("maxMissHeartBeat", 4);
        json.put("commandContent", user.toJson());
        return createPacket(10, json.toString(), null);
    }

    public static Packet createNotifyPacket(String message) {
        return createPacket(11, message.toString(), null);
    }

    public static Packet createClientHeartBeatPacket(DmUserHandle user) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("command", "ClientHeartBeat");
        json.put("maxMissHeartBeat", 4);
        json.put("commandContent", user.toJson());
        return createPacket(10, json.toString(), null);
    }

    /**
     * The body is tried first as a UserProtocol and, if that is not valid, as a DmFspMsg, and the
     * first valid one is returned. A body valid as both is therefore treated as a UserProtocol,
     * and a body valid as neither throws.
     */
    public static ProtocolMessage parseNotification(Packet packet) throws ProtocolException {
        if(packet.getContent() == null) {
            if(DmZapyaSDK.debugMode) {
                DebugLog.logWarn("MSG_ACTOR", "notification packet is null");
            }

            throw new ProtocolException("body is empty");
        } else {
            String body = new String(packet.getContent());
            UserProtocol userProtocol = new UserProtocol(body);
            ProtocolMessage result = userProtocol;
            if(!userProtocol.isValidMessage()) {
                DmFspMsg fspMessage = new DmFspMsg(body);
                result = fspMessage;
                if(!fspMessage.isValidMessage()) {
                    if(DmZapyaSDK.debugMode) {
                        DebugLog.logWarn("MSG_ACTOR", "notification packet is invalid :" + body);
                    }

                    throw new ProtocolException("invalid group notification");
                }
            }

            return result;
        }
    }

    public static DmWlanUser parseWlanUser(Packet packet) throws ProtocolException {
        if(packet.getContent() == null) {
            throw new ProtocolException("body is empty");
        } else {
            try {
                return DmWlanUser.fromJson(new String(packet.getContent()));
            } catch (JSONException e) {
                throw new ProtocolException(e.getMessage());
            }
        }
    }

    public static ControlPacketFactory.InviteResponse parseInviteResponse(Packet packet) throws ProtocolException {
        if(packet.getContent() == null) {
            throw new ProtocolException("body is empty");
        } else {
            ControlPacketFactory.InviteResponse response = new ControlPacketFactory.InviteResponse();
            String body = new String(packet.getContent());

            try {
                JSONObject json = new JSONObject(body);
                response.granted = json.optBoolean("isGranted");
                response.reason = json.optInt("reason");
                // optString returns an empty string when "user" is absent, so response.user stays
                // null in that case.
                String userJson = json.optString("user");
                if(!TextUtils.isEmpty(userJson)) {
                    response.user = DmWlanUser.fromJson(userJson);
                }

                return response;
            } catch (JSONException e) {
                throw new ProtocolException(e.getMessage());
            }
        }
    }

    /**
     * Decodes with the platform default charset, the same one createPacket uses to encode.
     */
    public static String parseRawMessage(Packet packet) throws ProtocolException {
        if(packet.getContent() == null) {
            throw new ProtocolException("body is empty");
        } else {
            return new String(packet.getContent());
        }
    }

    /**
     * Result of parseCommand. user and maxMissHeartBeat are only set for some commands.
     */
    public static class ParsedCommand {

        public String command;
        public DmUserHandle user;
        public int maxMissHeartBeat;
    }

    public static class InviteResponse {

        public boolean granted;
        public int reason;
        public DmWlanUser user;
    }

    public static class UserListResponse {

        public boolean granted;
        public int reason;
        public String to;
        public List<DmUserHandle> userList;
    }

    /**
     * Single checked exception for every parse failure. Its constructor is package-private, so
     * only code in this package creates it.
     */
    public static class ProtocolException extends Exception {

        ProtocolException(String message) {
            super(message);
        }
    }
}
