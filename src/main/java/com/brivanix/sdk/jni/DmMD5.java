package com.brivanix.sdk.jni;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * Resumable MD5: the state returned by each update can be handed to a later init to go on
 * hashing from there. Backed by Bouncy Castle's MD5Digest.
 */
public class DmMD5 {
	private MD5Digest mMd5Context = new MD5Digest();

	public static String byteHEX(byte ib) {
		char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8','9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char[] ob = new char[2];
		ob[0] = digits[(ib >>> 0x4) & 0xf];
		ob[1] = digits[ib & 0xf];
		StringBuilder str = new StringBuilder();
		return str.append(ob).toString();
	}

	public static String byteHEX(byte[] bs) {
		String hex = "";
		for (int i = 0; i < bs.length; i++) {
			byte bt = bs[i];
			hex += byteHEX(bt);
		}
		return hex;
	}

	// init with a saved MD5 state
	private void init(byte[] value) {
		mMd5Context = value == null || value.length == 0 ? new MD5Digest() : new MD5Digest(value);
	}
	
	// update buffer to digest
	private byte[] update(byte[] buffer, int offset, int length) {
		mMd5Context.update(buffer, offset, length);
		return mMd5Context.getEncodedState();
	}
	
	// digest a final MD5 value
	private byte[] digest() {
		byte[] out = new byte[mMd5Context.getDigestSize()];
		mMd5Context.doFinal(out, 0);
		return out;
	}
	
	// reset buffer and state
	private void reset() {
		mMd5Context.reset();
	}


	
	/**
	 * @param value : MD5 state
	 */
	public void safeInit(byte[] value) {
		init(value);
	}
	
	public byte[] safeUpdate(byte[] buffer, int offset, int length) {
		return update(buffer,offset,length);
	}

	
	public byte[] safeDigest() {
		
		return digest();
	}

	public void safeReset() {
		reset();
	}
}
