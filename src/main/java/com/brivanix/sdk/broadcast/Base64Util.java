/*
 * Converts bytes to and from a Base64 variant that uses no '=' padding and writes 'i', '+' and '/'
 * as "ia", "ib" and "ic", so the output holds only letters and digits; decoding undoes that escape
 * before the table lookup. Both directions swallow exceptions and return the output built so far.
 * It also turns an SSID of up to four hex digits into an eight-digit numeric key.
 */
package com.brivanix.sdk.broadcast;

import java.io.ByteArrayOutputStream;

public class Base64Util {
	private static final String TAG = Base64Util.class.getName();
	private static char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();
	/**
	 * Reverse lookup filled at class load; characters outside the alphabet decode as 0.
	 */
	private static byte[] decodeTable = new byte[128];

	static {
		for (int i = 0; i < Base64Util.ALPHABET.length; i++) {
			Base64Util.decodeTable[Base64Util.ALPHABET[i]] = (byte) i;
		}
	}

	public static String derivePassword(String ssid) {
		String key = "12348888";
		String[] keyDigits = { "2", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

		// A null or empty SSID, or one longer than four characters, returns the fixed default key;
		// a non-hex character throws NumberFormatException to the caller.
		if (ssid != null && ssid.length() != 0 && ssid.length() <= 4) {
			String hex1 = "F", hex2 = "F", hex3 = "0", hex4 = "0";
			// Absent leading positions stay F, F, 0, 0; with 2 or 3 characters only the last two
			// are used.
			if (ssid.length() == 4) {
				hex1 = ssid.substring(0, 1);
				hex2 = ssid.substring(1, 2);
				hex3 = ssid.substring(2, 3);
				hex4 = ssid.substring(3, 4);
			} else if (ssid.length() > 1) {
				hex3 = ssid.substring(ssid.length() - 2, ssid.length() - 1);
				hex4 = ssid.substring(ssid.length() - 1, ssid.length());
			} else {
				hex4 = ssid.substring(ssid.length() - 1, ssid.length());
			}

			// Example "AB": the digits come out 6, 1, 0 and 5, the repeat digit is (7*3+3*9)%10 =
			// 8, and the key is "5621" followed by "8888", giving "56218888".
			int digit1 = (Integer.valueOf(hex1, 16) + 1) * 81 % 10;
			int digit2 = (Integer.valueOf(hex2, 16) + 2) * 63 % 10;
			int digit3 = (Integer.valueOf(hex3, 16) & 0x6) * 45 % 10;
			int digit4 = (Integer.valueOf(hex4, 16) + 4) * 27 % 10;
			int repeatDigit = ((digit1 + 1) * (digit3 + 3) + (digit2 + 2)
					* (digit4 + 4)) % 10;

			key = keyDigits[digit4] + keyDigits[digit1] + keyDigits[digit3] + keyDigits[digit2];
			int lastKeyDigit = Integer.parseInt(keyDigits[digit2]);
			// Shifts the repeat digit by 5 when it equals the key's fourth character.
			if (repeatDigit == lastKeyDigit) {
				repeatDigit += 5;
				repeatDigit = repeatDigit % 10;
			}

			key += repeatDigit + "";
			key += repeatDigit + "";
			key += repeatDigit + "";
			key += repeatDigit;
		}
		return key;
	}

	/**
	 * 编码
	 * 
	 * @param bytes
	 * @return 字符串
	 */
	public static String encode(byte[] bytes) {
		int currval = 0;
		// The length of bytes is read before the try, so a null array throws NullPointerException.
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		try {
			int left = 0;
			for (int i = 0; i < bytes.length; i++) {
				// currval holds the unused bits and left counts them; each byte adds 8 bits and
				// every full 6 bits emit one character.
				currval = currval << 8 | (bytes[i] & 0xff);
				left += 8;
				while (left > 5) {
					left -= 6;
					char c = Base64Util.ALPHABET[(currval >> left)];
					if (c == 'i') { //$NON-NLS-1$
						sb.append("ia"); //$NON-NLS-1$
					} else if (c == '+') { //$NON-NLS-1$
						sb.append("ib"); //$NON-NLS-1$
					} else if (c == '/') { //$NON-NLS-1$
						sb.append("ic"); //$NON-NLS-1$
					} else {
						sb.append(c);
					}
					currval &= (1 << left) - 1;
				}
			}
			// Leftover 2 or 4 bits are left-aligned into a last character with no padding, so byte
			// 0x4D encodes as "TQ".
			if (left > 0) {
				char c = Base64Util.ALPHABET[(currval << (6 - left))];

				if (c == 'i') { //$NON-NLS-1$
					sb.append("ia"); //$NON-NLS-1$
				} else if (c == '+') { //$NON-NLS-1$
					sb.append("ib"); //$NON-NLS-1$
				} else if (c == '/') { //$NON-NLS-1$
					sb.append("ic"); //$NON-NLS-1$
				} else {
					sb.append(c);
				}
			}
		} catch (Exception e) {
		}

		return sb.toString();
	}

	/**
	 * 解码
	 * 
	 * @param in
	 * @return 字节数组
	 */
	public static byte[] decode(char[] in) {
		ByteArrayOutputStream rawWriter = new ByteArrayOutputStream(in.length);
		int currval = 0, left = 0;
		try {
			for (int i = 0; i < in.length; i++) {
				char c = in[i];
				// An 'i' not followed by 'a', 'b' or 'c' steps back and decodes as itself; a
				// trailing 'i' reads past the end, and that exception stops decoding.
				if (c == 'i') {
					i++;
					c = in[i];
					if (c == 'a') {
						c = 'i';
					} else if (c == 'b') {
						c = '+';
					} else if (c == 'c') {
						c = '/';
					} else {
						i--;
						c = in[i];
					}
				}
				currval = (currval << 6) | decodeTable[c];
				left += 6;
				// Emits a byte once 8 bits are buffered; for "TQ", 19 and 16 give currval 1232,
				// the byte 1232>>4 = 77 (0x4D) is written, and the last 4 zero bits are dropped.
				while (left > 7) {
					left -= 8;
					rawWriter.write(currval >> left);
					currval &= (1 << left) - 1;
				}
			}
		} catch (Exception e) {
		}

		return rawWriter.toByteArray();
	}
}
