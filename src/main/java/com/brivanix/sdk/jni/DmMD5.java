package com.brivanix.sdk.jni;

public class DmMD5 {
	private int mNativeMd5Context;
	private static boolean init = false;
	
	static {
		try {
			System.loadLibrary("dm_md5");
			init  = true;
		} catch (Throwable e) {
		}
	}

	public static String byteHEX(byte ib) {
		char[] Digit = { '0', '1', '2', '3', '4', '5', '6', '7', '8','9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char[] ob = new char[2];
		ob[0] = Digit[(ib >>> 0x4) & 0xf];
		ob[1] = Digit[ib & 0xf];
		StringBuilder str = new StringBuilder();
		String s = str.append(ob).toString();
		return s;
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
	private native void init(byte[] value);
	
	// update buffer to digest
	private native byte[] update(byte[] buffer, int offset, int length);
	
	// digest a final MD5 value
	private native byte[] digest();
	
	// reset buffer and state
	private native void reset();


	
	/**
	 * @param value : MD5 state
	 */
	public void safeInit(byte[] value) {
		if(init){
			init(value);
		}
	}
	
	public byte[] safeUpdate(byte[] buffer, int offset, int length) {
		return init ? update(buffer,offset,length) : null;
	}

	
	public byte[] safeDigest() {
		
		return init ? digest() : new byte[0];
	}

	public void safeReset() {
		if(init){
			reset();
		}
	}
}
