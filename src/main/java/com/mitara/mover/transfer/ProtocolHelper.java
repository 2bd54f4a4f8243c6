/*
 * Stamps an outgoing JSON message with protocol version 5.
 */
package com.mitara.mover.transfer;

import com.alibaba.fastjson.JSONObject;

public class ProtocolHelper {
    public static void addProtocolVersion(JSONObject json) {
        json.put("protocol_version", 5);
    }
}
