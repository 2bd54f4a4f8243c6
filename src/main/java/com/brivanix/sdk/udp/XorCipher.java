/*
 * XORs bytes with a 16-byte key first combined with a salt byte; after every 16 bytes the key is
 * XORed again with a running salt built from the plaintext bytes. Both directions update that salt
 * from plaintext, so decrypt undoes encrypt for the same starting salt. Arrays are changed in
 * place, and encrypt leaves the first offset bytes untouched.
 */
package com.brivanix.sdk.udp;

public class XorCipher {
	static byte[] key = new byte[] { 0x74, 0x5C, 0x45, 0x66, 0x0C, 0x10, 0x27, 0x69, 0x43, 0x7A, 0x2D, 0x38, 0x2E, 0x66, 0x3A, 0x48 };

	public static byte[] xorWithKey(byte[] buf, byte kv) {
		for (int i = 0; i < buf.length; i++) {
			buf[i] = (byte) (buf[i] ^ kv);
		}
		return buf;
	}

	public static byte[] encrypt(byte[] buf, int offset, byte salt) {
		byte[] key = new byte[XorCipher.key.length];
		System.arraycopy(XorCipher.key, 0, key, 0, XorCipher.key.length);
		key = xorWithKey(key, salt);

		int j = 0;
		for (int i = offset; i < buf.length; i++) {
			salt = (byte) (buf[i] ^ salt);
			buf[i] = (byte) (buf[i] ^ key[j]);
			j++;
			if (j == key.length) {
				key = xorWithKey(key, salt);
				j = 0;
			}
		}
		return buf;
	}

	public static byte[] decrypt(byte[] buf, byte salt) {
		byte[] key = new byte[XorCipher.key.length];
		System.arraycopy(XorCipher.key, 0, key, 0, XorCipher.key.length);
		key = xorWithKey(key, salt);

		int j = 0;
		for (int i = 0; i < buf.length; i++) {
			buf[i] = (byte) (buf[i] ^ key[j]);
			salt = (byte) (buf[i] ^ salt);
			j++;
			if (j == key.length) {
				key = xorWithKey(key, salt);
				j = 0;
			}
		}
		return buf;
	}
}
