/*
 * Describes one entry of a directory stream and carries it over the wire as a frame: a 4-byte
 * marker, a 4-byte length, then that many bytes of UTF-8 JSON. writeTo builds the JSON through
 * toString and readFrom parses it back through parseJson, so both sides must use the same keys,
 * including "timesnamp" as written. The fields start at values that mark an unread header, such as
 * fileName null and fileSeq -1.
 */
package com.brivanix.transfer.download;

import android.text.TextUtils;

import com.brivanix.sdk.broadcast.DebugLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FileInfo {

	/**
	 * readFrom checks for this marker first. A frame without it is logged, nothing more is read,
	 * and the fields keep their defaults.
	 */
	private static final int MAGIC = 0x12345678;

	/** A header is a short JSON text; a length outside 0..MAX_HEADER_LENGTH is refused. */
	private static final int MAX_HEADER_LENGTH = 1 << 20;

	public String fileName = null;

	public long fileLength = -1;

	public int  fileSeq = -1;

	public boolean isDir = false;
	
	public boolean isDirEnd=false;
	
	public String data;
	
	public long timestamp;
	
	public long pid;

	/**
	 * Missing keys fall back to defaults: filelength becomes 0, and isdir or dirend count only
	 * when equal to 1. A bare {} therefore gives an empty-named, zero-length plain file.
	 */
	private void parseJson(JSONObject json) {
		fileName = json.optString("filename", "");
		fileLength = json.optLong("filelength", 0);
		fileSeq = json.optInt("fileseq", -1);
		data = json.optString("data", "");
		timestamp = json.optLong("timesnamp", 0);
		pid = json.optLong("pid", 0);
		if (json.optInt("isdir", 0) == 1) {
			isDir = true;
		} else {
			isDir = false;
		}
		if (json.optInt("dirend", 0) == 1) {
			isDirEnd = true;
		} else {
			isDirEnd = false;
		}
	}

	/**
	 * Reads exactly one frame. The loop keeps reading until len bytes are gathered, because a
	 * single read may return fewer. On a marker mismatch fileName stays null, which
	 * LocalTask.readDirectoryStream rejects.
	 */
	public void readFrom(InputStream in) throws IOException, JSONException {
		DataInputStream dis = new DataInputStream(in);
		int magic = dis.readInt();
		if (magic == MAGIC) {
			int len = dis.readInt();
			// The length is bounded before the buffer is allocated, so a negative or 2 MiB length
			// is refused with an IOException.
			if (len < 0 || len > MAX_HEADER_LENGTH) {
				throw new IOException("bad header length " + len);
			}
			byte[] buf = new byte[len];
			int pos = 0;
			int n;
			do {
				n = dis.read(buf, pos, len - pos);
				if (n == -1) {
					break;
				}
				pos += n;
			} while (pos != len);
			String jsonString = new String(buf, 0, buf.length, "UTF-8");
			JSONObject json = new JSONObject(jsonString);
			parseJson(json);
		} else {
			DebugLog.logError("DmDirFileHeader", magic + " is not magic");
		}
	}

	public void writeTo(OutputStream out) throws IOException {
		String json = this.toString();
		byte[] buf = json.getBytes("UTF-8");
		DataOutputStream dos = new DataOutputStream(out);
		dos.writeInt(MAGIC);
		dos.writeInt(buf.length);
		dos.write(buf);
	}

	/**
	 * Optional keys are put only when set, so a default entry serializes as just filename,
	 * filelength and fileseq. If put throws a JSONException, whatever was put so far is returned.
	 */
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("filename", fileName);
			json.put("filelength", fileLength);
			json.put("fileseq", fileSeq);
			if (isDir) {
				json.put("isdir", 1);
			}
			if(isDirEnd){
				json.put("dirend", 1);
			}
			if (!TextUtils.isEmpty(data)) {
				json.put("data", data);
			}
			if (timestamp!=0) {
				json.put("timesnamp", timestamp);
			}
			if (pid!=0) {
				json.put("pid", pid);
			}
		} catch (JSONException e) {
		}
		return json.toString();
	}
}
