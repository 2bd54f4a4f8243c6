package com.brivanix.sdk.broadcast;

import java.io.ByteArrayOutputStream;

public class Base64Util {
	private static final String TAG = Base64Util.class.getName();
	private static char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();
	private static byte[] decodeTable = new byte[128];

	static {
		for (int i = 0; i < Base64Util.ALPHABET.length; i++) {
			Base64Util.decodeTable[Base64Util.ALPHABET[i]] = (byte) i;
		}
	}

	public static String derivePassword(String ssid) {
		String key = "12348888";
		String[] key_s = { "2", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

		if (ssid != null && ssid.length() != 0 && ssid.length() <= 4) {
			String m1 = "F", m2 = "F", m3 = "0", m4 = "0";
			if (ssid.length() == 4) {
				m1 = ssid.substring(0, 1);
				m2 = ssid.substring(1, 2);
				m3 = ssid.substring(2, 3);
				m4 = ssid.substring(3, 4);
			} else if (ssid.length() > 1) {
				m3 = ssid.substring(ssid.length() - 2, ssid.length() - 1);
				m4 = ssid.substring(ssid.length() - 1, ssid.length());
			} else {
				m4 = ssid.substring(ssid.length() - 1, ssid.length());
			}

			int m11 = (Integer.valueOf(m1, 16) + 1) * 81 % 10;
			int m22 = (Integer.valueOf(m2, 16) + 2) * 63 % 10;
			int m33 = (Integer.valueOf(m3, 16) & 0x6) * 45 % 10;
			int m44 = (Integer.valueOf(m4, 16) + 4) * 27 % 10;
			int key4 = ((m11 + 1) * (m33 + 3) + (m22 + 2)
					* (m44 + 4)) % 10;

			key = key_s[m44] + key_s[m11] + key_s[m33] + key_s[m22];
			int key_4 = Integer.parseInt(key_s[m22]);
			if (key4 == key_4) {
				key4 += 5;
				key4 = key4 % 10;
			}

			key += key4 + "";
			key += key4 + "";
			key += key4 + "";
			key += key4;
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
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		try {
			int left = 0;
			for (int i = 0; i < bytes.length; i++) {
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
				currval = (currval << 6) | decodeTable[(int) c];
				left += 6;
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
