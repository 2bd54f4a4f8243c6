/*
 * Builds and parses the UDP datagram format: a 16-byte header of magic int, sequence long, and
 * version, type, retry-count and reserved bytes, followed by a payload scrambled by XorCipher with
 * the low byte of the sequence as salt. toBytes caches the encoded form until the sequence, retry
 * count or payload changes. The parsing constructor reverses the encoding, and isValid checks the
 * magic and version fields.
 */
package com.brivanix.sdk.udp;

import com.brivanix.sdk.connection.Packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class UdpMessage {

	private int magic;
	private long sequence;
	private int version;
	private int type;
	private int retryCount;
	private byte[] payload;
	private String address;
	private byte[] cachedBytes;

	/**
	 * Seeded randomly on first construction, then advanced by one for each message not of type 3;
	 * type 3 messages keep sequence 0.
	 */
	private static Long nextSequence = null;

	public UdpMessage(int type, byte[] payload) {
		if (null == nextSequence) {
			nextSequence = (new Random(System.currentTimeMillis())).nextLong();
		}
		this.magic = 305419896;
		this.version = 5;
		this.type = type;
		this.payload = payload;

		if (type != 3) {
			this.sequence = nextSequence;
			nextSequence = nextSequence + 1L;
		}
	}

	/**
	 * Reads only the first receivedBytes bytes and decrypts everything after the header; input too
	 * short for the header leaves magic at 0, so isValid fails.
	 */
	public UdpMessage(byte[] buffer, int receivedBytes) {
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 0,
				receivedBytes);
		DataInputStream in = new DataInputStream(bais);
		try {
			this.magic = in.readInt();
			this.sequence = in.readLong();
			this.version = in.readByte();
			this.type = in.readByte();
			this.retryCount = in.readByte();
			in.readByte(); // reserved
			if (in.available() > 0) {
				this.payload = new byte[in.available()];
				in.read(this.payload);
				this.payload = XorCipher
						.decrypt(this.payload, (byte) sequence);
			}
		} catch (IOException e) {
			magic = 0;
		}
	}

	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * The sequence is both in the header and the cipher salt, so the cached bytes are dropped.
	 */
	public void setSequence(long sequence) {
		this.sequence = sequence;
		this.cachedBytes = null;
	}

	/**
	 * On a write error the previous payload and cache are kept.
	 */
	public void setPacket(Packet packet) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		DataOutputStream out = new DataOutputStream(bos);

		try {
			packet.write(out);
			out.flush();
			this.payload = bos.toByteArray();
			this.cachedBytes = null;
		} catch (IOException e) {
		}
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void incrementRetryCount() {
		this.retryCount += 1;
		this.cachedBytes = null;
	}

	public String getAddress() {
		return address;
	}

	public boolean isValid() {
		return magic == 305419896 && version == 5;
	}

	public int getType() {
		return type;
	}

	public long getSequence() {
		return sequence;
	}

	public byte[] getPayload() {
		return payload;
	}

	public byte[] toBytes() {
		if (this.cachedBytes != null) {
			return this.cachedBytes;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
		DataOutputStream out = new DataOutputStream(bos);
		byte[] result = this.cachedBytes;
		try {
			out.writeInt(magic);
			out.writeLong(sequence);
			out.writeByte(version);
			out.writeByte(type);
			out.writeByte(retryCount);
			out.write(0x00); // reserved
			if (payload != null) {
				out.write(payload);
			}
			out.flush();
			this.cachedBytes = bos.toByteArray();
			// the 16-byte header stays in clear text
			this.cachedBytes = XorCipher.encrypt(this.cachedBytes, 4 + 8 + 4,
					(byte) sequence);
			result = this.cachedBytes;
		} catch (IOException e) {
		}

		return result;
	}
}
