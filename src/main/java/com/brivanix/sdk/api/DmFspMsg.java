/*
 * Wraps a ProtocolMessage under protocol name FSP, version 0.1, and holds its body as a JSON array
 * of objects. A message is parsed from a serialized string or built from a method and two
 * addresses. appendBody fills the body, and getContent reads its first entry.
 */
package com.brivanix.sdk.api;

import com.brivanix.sdk.connection.ProtocolMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DmFspMsg extends ProtocolMessage {

	public static final String METHOD_INVITE = "INVITE";
	public static final String METHOD_MESSAGE = "MESSAGE";

	public static final String SUBJECT_ONEWAYOBJECT = "oneway-object";
	public static final String SUBJECT_FILEURL = "file-url";

	private JSONArray contents;

	public DmFspMsg(String serialized) {
		super(serialized, "FSP", "0.1", "Protocol:FSP/");
		setProtocolName("FSP");
		setProtocolVersion("0.1");
	}

	public DmFspMsg(String method, String toAddr, String fromAddr) {
		super(method, toAddr, fromAddr);
		setProtocolName("FSP");
		setProtocolVersion("0.1");
	}

	@Override
	protected JSONArray buildContents() {
		return contents;
	}

	@Override
	protected void parseContents(JSONArray body) {
		// Keeps the received array itself, so later appendBody calls add to it.
		this.contents = body;
	}

	public void appendBody(JSONArray contents) {
		// valid is inherited, and an invalid message ignores every append.
		if (!valid) {
			return;
		}

		if (contents != null) {
			try {
				for (int i = 0; i < contents.length(); i++) {
					// A non-object element throws and ends the loop, but the entries before it
					// stay appended.
					appendBody(contents.getJSONObject(i));
				}
			} catch (JSONException e) {
			}
		}
	}

	public void appendBody(JSONObject newcontent) {
		if (!valid) {
			return;
		}

		if (newcontent != null) {
			if (this.contents == null) {
				this.contents = new JSONArray();
			}
			this.contents.put(newcontent);
		}
	}

	public JSONObject getContent() {
		if (contents != null && contents.length() > 0) {
			return this.contents.optJSONObject(0);
		}
		return null;
	}

	public JSONArray getContents() {
		return contents;
	}
}
