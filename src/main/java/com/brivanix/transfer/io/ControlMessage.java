/*
 * A control message that is converted to and from a JSON object with the keys tmsg, cmd, device,
 * key, param, title and payload. Command 4 is a special payload message: its constructor, fromJson
 * and toJson carry only the type, command, payload id and payload text. For other commands,
 * fromJson builds the message from tmsg and then sets the command fields, title and payload.
 * fromJson returns null when the text is not valid JSON, lacks a tmsg key, or has a tmsg that
 * cannot be read as an int.
 */
package com.brivanix.transfer.io;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlMessage {
    protected int cmd;
    protected String device;
    protected String key;
    public String payload;
    public long payloadId;
    protected int param;
    protected String title = "";
    protected int type;

    public ControlMessage(int type) {
        this.type = type;
    }

    /**
     * Builds a command-4 payload message with the type fixed at 1, so a decoded command-4 message
     * has type 1 whatever its tmsg value.
     */
    public ControlMessage(long payloadId, String payload) {
        this.type = 1;
        this.cmd = 4;
        this.payloadId = payloadId;
        this.payload = payload;
    }

    public static ControlMessage fromJson(String raw) {
        ControlMessage message = null;
        try {
            JSONObject jo = new JSONObject(raw);
            if (jo.has("tmsg")) {
                if (jo.optInt("cmd") == 4) {
                    return new ControlMessage(jo.optLong("payloadId"), jo.optString("payload"));
                }
                message = new ControlMessage(jo.getInt("tmsg"));
                // Missing keys fall back to 0 for ints and an empty string for strings, so device,
                // key and title are not null after decoding.
                message.setCommandWithParam(jo.optInt("cmd"), jo.optString("device"), jo.optString("key"), jo.optInt("param"));
                message.setTitle(jo.optString("title"));
                message.payload = jo.optString("payload");
            }
        } catch (JSONException e) {
        }
        return message;
    }

    public int getType() {
        return this.type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * setCommand resets param to 0, so setCommandWithParam must set param after calling it.
     */
    public void setCommand(int cmd, String device, String key) {
        this.cmd = cmd;
        this.device = device;
        this.key = key;
        this.param = 0;
    }

    public void setCommandWithParam(int cmd, String device, String key, int param) {
        setCommand(cmd, device, key);
        this.param = param;
    }

    public int getCmd() {
        return this.cmd;
    }

    public String getDevice() {
        return this.device;
    }

    public String getKey() {
        return this.key;
    }

    public int getParam() {
        return this.param;
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            // Payload form: unlike the general form, it writes payload even when empty and leaves
            // out device, key, param and title.
            if (this.cmd == 4) {
                jo.put("tmsg", this.type);
                jo.put("cmd", this.cmd);
                jo.put("payloadId", this.payloadId);
                jo.put("payload", this.payload);
            } else {
                jo.put("tmsg", this.type);
                jo.put("cmd", this.cmd);
                jo.put("device", this.device);
                jo.put("key", this.key);
                jo.put("param", this.param);
                jo.put("title", this.title);
                // payload is added only when non-empty; a message without one decodes back with an
                // empty-string payload.
                if (!TextUtils.isEmpty(this.payload)) {
                    jo.put("payload", this.payload);
                }
            }
        } catch (JSONException e) {
        }
        return jo;
    }
}
