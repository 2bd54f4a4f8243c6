/*
 * Packs a device name, a small local code, the third octet of a static host address, an id and
 * option flags into Wi-Fi SSID strings, and parses such SSIDs back into SsidInfo. Three layouts
 * exist: a D/I form with hexadecimal fields, a checksummed form led by a type letter such as "a"
 * or "h", and a DIRECT-xx- form whose tail comes from encodeForAp. Numeric fields use a
 * 64-character alphabet of six bits per character, and the checksummed forms carry one character
 * computed over the rest of the name. decodeName runs parseHeader to classify and validate the
 * SSID, then hands it to the parser for that layout.
 */
package com.brivanix.sdk.broadcast;

import android.text.TextUtils;

import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.api.ExtendConfig;

public class HotspotNameCodec {

	/**
	 * Indexed in step with typeCodes, so the position of the matched type letter picks osType: "M"
	 * (index 2) gives 2 and "H" (index 10) gives 0.
	 */
	public static final int[] typeGroups = {1, 0, 2, 3, -1, -1, -1, -1, -1, -1, 0};

	public static int getLocalCode() {
		return LocalPrefs.getInstance().getSsidTag();
	}

	private static int parseOctet(String ip, int idx) {
		String[] ips = ip.split("\\.");
		return Integer.parseInt(ips[idx]);
	}

	/**
	 * 尝试解析c为原生SSID。
	 * 
	 * @param ssid 名称。
	 * @param dst BasicInfo。
	 * @return 填充后的dst。
	 */
	private static SsidInfo parseRawName(String ssid, SsidInfo dst) {
		if (ssid.startsWith("\"")) {
			// remove quotes
			ssid = ssid.substring(1, ssid.length() - 1);
		}

		String name = null;

		// The layout is one prefix letter, four header characters, then the name from index 5:
		// Base64 for D/d, and plain text for I/i with a leading " - " removed.
		if ("D".equals(dst.prefix) || "d".equals(dst.prefix)) {
			String encoded = ssid.substring(5);
			name = new String(Base64Util.decode(encoded.toCharArray()));
			dst.text = encoded;
		} else if ("I".equals(dst.prefix) || "i".equals(dst.prefix)) {
			name = ssid.substring(5);
			if (name.startsWith(" - ") && name.length() > " - ".length()) {
				name = name.substring(" - ".length());
			}
		} else {
			name = ssid;
		}

		// Upper-case prefixes keep all four header characters as hexCode and set subnet to -1.
		// Lower-case ones carry the subnet octet first, e.g. "d2B0A..." gives subnet 0x2B = 43 and
		// hexCode "0A".
		if ("I".equals(dst.prefix) || "D".equals(dst.prefix)) {
			dst.hexCode = ssid.substring(1, 5);
			dst.subnet = -1;
		} else {
			dst.hexCode = ssid.substring(3, 5);
			dst.subnet = Integer.parseInt(ssid.substring(1, 3), 16);
		}

		// A three-character marker sets osType (W 1, M 2, L 3), its case sets autoPassword, and
		// the marker is cut from text. Any other name is kept whole with osType 0.
		if (name.startsWith("-W-")) {
			dst.autoPassword = true;
			dst.osType = 1;
		} else if (name.startsWith("-w-")) {
			dst.autoPassword = false;
			dst.osType = 1;
		} else if (name.startsWith("-M-")) {
			dst.autoPassword = true;
			dst.osType = 2;
		} else if (name.startsWith("-m-")) {
			dst.autoPassword = false;
			dst.osType = 2;
		} else if (name.startsWith("-L-")) {
			dst.autoPassword = true;
			dst.osType = 3;
		} else if (name.startsWith("-l-")) {
			dst.autoPassword = false;
			dst.osType = 3;
		} else {
			dst.text = name;
			dst.osType = 0;
		}

		if (dst.osType != 0) {
			dst.text = name.substring(3);
		}

		return dst;
	}

	/**
	 * 编码名称，前缀为"h"。
	 * 
	 * @param id
	 * @param name
	 */
	public static String encodeName(int id, String name) {
		// prefixLen 1 selects the "h" prefix, and the name is always Base64-encoded here.
		return encodeWithPrefix(name, false, id, 1);
	}

	/**
	 * 编码名称。id为0时使用D/I格式，否则使用前缀为"a"的格式。
	 * 
	 * @param id
	 * @param name
	 * @return null 如果名称为null (id为0时)。
	 */
	public static String encodeName(int id, String name, boolean info) {
		// id 0 picks the D/I form; any other id is stored in the packed header of the "a" form.
		if (id == 0) {
			return encodeShort(name, info);
		} else {
			return encodeWithPrefix(name, info, id, 0);
		}
	}

	/**
	 * 编码为D/I格式的名称: 前缀 + 两位十六进制 + 两位十六进制 + 名称 (最多27字节)。
	 * 
	 * @param name
	 * @param info
	 * @return null 如果名称为null。
	 */
	private static String encodeShort(String name, boolean info) {
		if (name == null) {
			return null;
		}
		String nameEncoded;
		String prefix = info ? "I" : "D";
		// Info names keep " - " plus up to 24 characters, then lose trailing characters until the
		// byte length fits 27, since multi-byte characters can exceed the limit.
		if (info) {
			nameEncoded = " - " + (name.length() > 27 - " - ".length()
					? name.substring(0, 27 - " - ".length()) : name);
			while (nameEncoded.getBytes().length > 27) {
				nameEncoded = nameEncoded.substring(0, nameEncoded.length() - 1);
			}
		} else {
			// Other names are cut to 27 characters and then shortened one character at a time
			// until their Base64 form is at most 27 bytes.
			if (name.length() > 27) {
				name = name.substring(0, 27);
			}
			nameEncoded = Base64Util.encode(name.getBytes());
			while (nameEncoded.getBytes().length > 27) {
				name = name.substring(0, name.length() - 1);
				nameEncoded = Base64Util.encode(name.getBytes());
			}
		}

		// Two upper-case hex digits of the local code, padded so that 5 becomes "05".
		String hostIp = Integer.toHexString(getLocalCode()).toUpperCase();
		if (hostIp.length() == 1) {
			hostIp = "0" + hostIp;
		}
		String id = Integer.toHexString(getLocalCode()).toUpperCase();
		if (id.length() == 1) {
			id = "0" + id;
		}

		// With a usable 192.168.x.y static address the prefix turns lower case and the first hex
		// pair becomes x, e.g. 43 gives "2B". parseRawName reads this pair back as subnet.
		if (DmZapyaSDK.enableHostStaticIp) {
			String defaultIp = LocalPrefs.getInstance().getDefaultHostIp();
			// use static ip when available
			if (!TextUtils.isEmpty(defaultIp) && defaultIp.startsWith("192.168.")) {
				prefix = info ? "i" : "d";
				hostIp = hexPair(defaultIp);
			}
		}

		return String.format("%s", prefix + hostIp + id + nameEncoded);
	}

	/**
	 * AP名称格式: 校验字符, 4个字符的host ip和id, 1个选项字符, 名称。
	 */
	public static String encodeForAp(String name, boolean isInfo, int id, ExtendConfig config,
			int prefixLen) {
		// The name field gets what remains of 16 characters after the caller's prefix, e.g.
		// prefixLen 6 leaves 10 bytes.
		int maxNameByte = 16 - prefixLen;
		String nameEncoded;
		if (isInfo) {
			nameEncoded = " - " + (name.length() > maxNameByte - " - ".length()
					? name.substring(0, maxNameByte - " - ".length()) : name);
			while (nameEncoded.getBytes().length > maxNameByte) {
				nameEncoded = nameEncoded.substring(0, nameEncoded.length() - 1);
			}
		} else {
			if (name.length() > maxNameByte) {
				name = name.substring(0, maxNameByte);
			}
			nameEncoded = Base64Util.encode(name.getBytes());
			while (nameEncoded.getBytes().length > maxNameByte) {
				name = name.substring(0, name.length() - 1);
				nameEncoded = Base64Util.encode(name.getBytes());
			}
		}

		// ip and type
		int hostIp = 0xFF;
		// The host octet stays 0xFF unless a 192.168.x.y P2P address is configured, in which case
		// its third octet is used.
		if (DmZapyaSDK.enableHostStaticIp) {
			String defaultIp = LocalPrefs.getInstance().getDefaultP2pIp();
			// use static ip when available
			if (!TextUtils.isEmpty(defaultIp) && defaultIp.startsWith("192.168.")) {
				hostIp = parseOctet(defaultIp, 2);
			}
		}
		StringBuffer apName = new StringBuffer();
		// id sits above the 8-bit host octet, and four six-bit characters hold 24 bits, least
		// significant first. For example, id 1 and octet 43 give 299 and the characters "rEAA".
		int packed = (id << 8) | hostIp;
		appendBase64(packed, 4, apName);

		// option
		int option = 0;
		// Option bit 0x08 marks exchange mode and 0x20 a plain name. parseHeader reads this
		// character right after the packed characters and takes mode 1 when bits 0x18 equal 0x08.
		if (config.getApMode() == ExtendConfig.AP_EXCHANGE) {
			option = 0x08;
		}
		if (isInfo) {
			option |= 0x20;
			apName.append(base64CharAt(option));
		} else {
			apName.append(base64CharAt(option));
		}
		apName.append(nameEncoded);

		// checksum for name
		char checksum = checksum(apName.toString());
		// The checksum covers everything after it and is inserted at the front, matching
		// parseHeader's check of rest.charAt(0) against the remainder.
		apName.insert(0, checksum);
		return apName.toString();
	}

	/**
	 * 编码名称: 前缀("h"或"a") + 校验字符 + 本地代码 + 4个字符的host ip和id + 选项字符 + 名称。
	 * 
	 * @param name
	 * @param info
	 * @param id
	 * @param prefixLen
	 */
	private static String encodeWithPrefix(String name, boolean info, int id, int prefixLen) {
		String nameEncoded;
		// Plain names keep " - " plus 21 characters within 24 bytes. Base64 names start from at
		// most 18 characters and shrink until the encoding fits in 24 bytes.
		if (info) {
			nameEncoded = " - " + (name.length() > 24 - " - ".length()
					? name.substring(0, 24 - " - ".length()) : name);
			while (nameEncoded.getBytes().length > 24) {
				nameEncoded = nameEncoded.substring(0, nameEncoded.length() - 1);
			}
		} else {
			if (name.length() > 18) {
				name = name.substring(0, 18);
			}
			nameEncoded = Base64Util.encode(name.getBytes());
			while (nameEncoded.getBytes().length > 24) {
				name = name.substring(0, name.length() - 1);
				nameEncoded = Base64Util.encode(name.getBytes());
			}
		}

		int hostIp = 0xFF;
		if (DmZapyaSDK.enableHostStaticIp) {
			String defaultIp = LocalPrefs.getInstance().getDefaultHostIp();
			// use static ip when available
			if (!TextUtils.isEmpty(defaultIp) && defaultIp.startsWith("192.168.")) {
				hostIp = parseOctet(defaultIp, 2);
			}
		}

		// The layout after the prefix letter is: checksum, local code, four packed characters, an
		// option character (32 means plain name), then the name. With offset 0, decodeFields reads
		// the name from index 8.
		StringBuffer sb = new StringBuffer();
		sb.append(base64CharAt(getLocalCode()));
		int packed = (id << 8) | hostIp;
		appendBase64(packed, 4, sb);
		if (info) {
			sb.append(base64CharAt(32));
		} else {
			sb.append(base64CharAt(0));
		}
		sb.append(nameEncoded);
		char checksum = checksum(sb.toString());
		sb.insert(0, checksum);
		// The prefix letter is added after the checksum is computed, matching parseHeader, which
		// checks from index 2.
		return (prefixLen == 1 ? "h" : "a") + sb.toString();
	}

	private static void appendBase64(int value, int byteCount, StringBuffer sb) {
		for (int digit = 0; digit < byteCount; digit++) {
			// Shift binds tighter than &, so each step takes the next six bits upward. Bits above
			// byteCount*6 are dropped, e.g. ids over 0xFFFF when four characters are used.
			char digitChar = base64CharArray[value >> (digit * 6) & 0x3F];
			sb.append(digitChar);
		}
	}

	/**
	 * 判断名称是否为可解析的热点名称。
	 * 
	 * @param name 名称。
	 */
	public static boolean isValidName(String name) {
		if (name == null || name.length() == 0) {
			return false;
		}
		// Only the header is checked and the name part is not decoded, so a name whose payload
		// fails to decode can still pass.
		SsidInfo info = parseHeader(name);
		if (info == null) {
			return false;
		}
		return true;
	}

	/**
	 * 解析热点名称中包含的信息。
	 * 
	 * @param ssid 名称。
	 * @return null 如果名称不合法。
	 */
	public static SsidInfo decodeName(String ssid) {
		SsidInfo info = parseHeader(ssid);
		if (info == null) {
			return null;
		}
		if (info.kind == 1) {
			return parseRawName(ssid, info);
		} else if (!TextUtils.isEmpty(info.directName)) {
			return parseDirectName(info.directName, info);
		} else {
			return decodeFields(ssid, info);
		}
	}

	/**
	 * 对之前判断是合法的名称，获取信息。
	 */
	private static SsidInfo decodeFields(String ssid, SsidInfo info) {
		// Only an upper-case type letter sets autoPassword, so "a" and "h" names from
		// encodeWithPrefix leave it false.
		char typeChar = info.prefix.charAt(0);
		if (typeChar >= 'A' && typeChar <= 'Z') {
			info.autoPassword = true;
		}

		if (ssid.startsWith("\"")) {
			// remove quotes
			ssid = ssid.substring(1, ssid.length() - 1);
		}

		String name;
		if (!info.plainName) {
			name = ssid.substring(info.offset + 8);
			name = new String(Base64Util.decode(name.toCharArray()));
		} else {
			name = ssid.substring(info.offset + 8);
			if (name.startsWith(" - ") && name.length() > " - ".length()) {
				name = name.substring(" - ".length());
			}
		}
		info.text = name;

		try {
			// Rebuilds the 24-bit value from characters 6 down to 3, the reverse of appendBase64:
			// the low 8 bits become subnet and the rest is the id, stored in port. Characters
			// outside the alphabet read as 0, while characters at or above 128 throw, and the
			// method then returns null.
			int packed = (base64Lookup[ssid.charAt(6)] << 6 | base64Lookup[ssid.charAt(5)]) << 6;
			packed = (packed | base64Lookup[ssid.charAt(4)]) << 6;
			packed = (packed | base64Lookup[ssid.charAt(3)]);
			info.subnet = packed & 0xFF;
			info.port = (packed >> 8);
			info.hexCode = Integer.toHexString(base64Lookup[ssid.charAt(2)]);
			// Pads to an even length, e.g. 5 gives "05".
			if (info.hexCode.length() % 2 != 0) {
				info.hexCode = "0" + info.hexCode;
			}
		} catch (Exception e) {
			info = null;
		}

		return info;
	}

	private static String hexPair(String ip) {
		return String.format("%02X", parseOctet(ip, 2));
	}

	public static final String[] typeCodes = {"W", "A", "M", "L", "B", "O", "N", "X", "Y", "Z", "H"};

	private static char[] base64CharArray = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+-".toCharArray();
	/**
	 * Maps each alphabet character back to its index; all other entries stay 0.
	 */
	private static byte[] base64Lookup = new byte[128];
	static {
		for (int i = 0; i < base64CharArray.length; ++i) {
			base64Lookup[base64CharArray[i]] = (byte) i;
		}
	}

	private static char checksum(String text) {
		int checksum = 0;
		// Java bytes are signed, so non-ASCII bytes add negative values. Masking with 0x3F still
		// yields 0 to 63 because of two's complement.
		for (byte b : text.getBytes()) {
			checksum += b;
		}
		return base64CharAt(checksum & 0x3F);
	}

	private static char base64CharAt(int value) {
		return base64CharArray[value & 0x3F];
	}

	/**
	 * 解析名称头部，包含校验、类型、前缀、偏移量等。
	 */
	private static SsidInfo parseHeader(String ssid) {
		if (ssid == null || ssid.length() == 0) {
			return null;
		}
		// The length check keeps a lone quote from reaching a substring whose end lies before its
		// start.
		if (ssid.startsWith("\"") && ssid.length() > 1) {
			// remove quotes
			ssid = ssid.substring(1, ssid.length() - 1);
		}

		if (ssid.length() < 5) {
			return null;
		}
		if (ssid.startsWith("DIRECT-")) {
			try {
				int firstDash = ssid.indexOf("-");
				int secondDash = ssid.indexOf("-", firstDash + 1);
				// Requires exactly two characters between the first two dashes, as in
				// "DIRECT-xy-".
				if (secondDash - firstDash != 3) {
					return null;
				}
				String rest = ssid.substring(secondDash + 1);
				if (rest.length() < 6) {
					return null;
				}
				// The tail holds the checksum, four packed characters and an option character,
				// with the name starting at 6 plus the option's low three bits.
				if (checksum(rest.substring(1)) == rest.charAt(0)) {
					int option = base64Lookup[rest.charAt(5)];
					SsidInfo info = new SsidInfo();
					info.kind = 2;
					info.osType = 0;
					info.offset = ((byte) option & 0x07);
					info.plainName = (option & 0x20) == 0x20;
					if ((option & 0x18) == 0x08) {
						info.mode = 1;
					} else {
						info.mode = 0;
					}
					if (info.offset + 6 > rest.length()) {
						return null;
					}

					info.directName = rest;

					return info;
				} else {
					return null;
				}
			} catch (Exception e) {
				return null;
			}
		}
		String prefix = ssid.substring(0, 1);
		if (prefix.equalsIgnoreCase("D") || prefix.equalsIgnoreCase("I")) {
			try {
				String hexPart = ssid.substring(1, 5);
				if (!WifiUtils.isHexString(hexPart)) {
					return null;
				}
			} catch (Exception e) {
				return null;
			}

			SsidInfo info = new SsidInfo();
			info.kind = 1;
			info.prefix = prefix;
			return info;
		}

		if (ssid.length() < 8) {
			return null;
		}
		try {
			for (int i = 0; i < typeCodes.length; i++) {
				if (typeCodes[i].equalsIgnoreCase(prefix)) {
					// Here the checksum sits at index 1 and covers index 2 onward. The option is
					// at index 7, and the name starts at 8 plus its low three bits.
					int checksum = checksum(ssid.substring(2));
					if (checksum != ssid.charAt(1)) {
						return null;
					}

					int option = base64Lookup[ssid.charAt(7)];
					SsidInfo info = new SsidInfo();
					info.kind = 2;
					info.osType = typeGroups[i];
					info.prefix = prefix;
					info.offset = ((byte) option & 0x07);
					info.plainName = (option & 0x20) == 0x20;
					// Only a lower-case "h" gives mode 1.
					if ("h".equals(prefix)) {
						info.mode = 1;
					} else {
						info.mode = 0;
					}
					if (info.offset + 8 > ssid.length()) {
						return null;
					}
					return info;
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	private static SsidInfo parseDirectName(String directName, SsidInfo info) {
		String name;
		if (!info.plainName) {
			name = directName.substring(info.offset + 6);
			name = new String(Base64Util.decode(name.toCharArray()));
		} else {
			name = directName.substring(info.offset + 6);
			if (name.startsWith(" - ") && name.length() > " - ".length()) {
				name = name.substring(" - ".length());
			}
		}
		info.text = name;

		try {
			// Uses the same 24-bit unpacking as decodeFields, one position earlier because the
			// DIRECT tail has no local-code character; hexCode is fixed at "FF".
			int packed = base64Lookup[directName.charAt(4)];
			packed = (packed << 6 | base64Lookup[directName.charAt(3)]) << 6;
			packed = (packed | base64Lookup[directName.charAt(2)]) << 6;
			packed = (packed | base64Lookup[directName.charAt(1)]);
			info.subnet = packed & 0xFF;
			info.port = (packed >> 8);
			info.hexCode = "FF";
		} catch (Exception e) {
			info = null;
		}

		return info;
	}
}
