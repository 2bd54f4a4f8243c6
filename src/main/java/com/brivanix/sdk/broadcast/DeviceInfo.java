/*
 * Derives identifiers for the device and offers small platform helpers. The serial comes from the
 * MAC address via WifiUtils. The device key joins the upper-cased telephony device id with that
 * serial, and the IMEI-style id uses the device id alone and is persisted through LocalPrefs. When
 * no id is available, both fall back to "KY" plus the model, the build serial and a time-seeded
 * random hex value, with spaces turned into 'z'. Results are cached in static fields for the life
 * of the process. It also rewrites ASCII characters through a fixed table and reads and writes
 * integer system settings, with -1 meaning no value.
 */
package com.brivanix.sdk.broadcast;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Random;

public class DeviceInfo {
	private static String cachedImei;
	private static String cachedSerial;

	public static boolean isLgeDevice() {
		// Matches only the exact cases "LGE" and "lge" anywhere in the brand string.
		return android.os.Build.BRAND.contains("LGE") || android.os.Build.BRAND.contains("lge");
	}

	/**
	 * get serial number
	 * 
	 * @param Context
	 *            context
	 */
	public static String getSerial(Context context) {
		// Only a non-empty value is cached, so an empty MAC result is looked up again on the next
		// call.
		if (!TextUtils.isEmpty(cachedSerial)) {
			return cachedSerial;
		}
		String serial = WifiUtils.getMacNoSeparators();
		cachedSerial = serial;

		return serial;
	}

	private static String cachedDeviceKey;

	/**
	 * get device key
	 * 
	 * @param Context
	 *            context for system service
	 */
	public static String getDeviceKey(Context context) {
		// Once computed, the key does not change within this process, but the random fallback is
		// not stored, so it can differ after a restart.
		if (cachedDeviceKey != null) {
			return cachedDeviceKey;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String device_id;
		// A null TelephonyManager or a SecurityException from getDeviceId is caught and leaves
		// device_id null.
		try {
			device_id = tm.getDeviceId();
		} catch (Exception e) {
			device_id = null;
		}
		String serial = getSerial(context);
		if (device_id != null) {
			device_id = device_id.toUpperCase();
		}
		cachedDeviceKey = (device_id != null ? device_id : "") + (serial != null ? serial : "");
		// The fallback is built only when both parts are null or empty.
		if (TextUtils.isEmpty(cachedDeviceKey)) {
			cachedDeviceKey = "KY" + android.os.Build.MODEL;
			if (Build.VERSION.SDK_INT > 8) {
				cachedDeviceKey += android.os.Build.SERIAL;
			}
			Random rand = new Random(System.currentTimeMillis());
			cachedDeviceKey += (Long.toHexString(rand.nextLong()));
			/**
			 * replace spaces with 'z'
			 */
			cachedDeviceKey = cachedDeviceKey.replace(" ", "z");
		}

		return cachedDeviceKey;
	}

	// get imei, cached in memory and in preferences
	public static String getImei(Context context) {
		if (cachedImei != null) {
			return cachedImei;
		}
		// The persisted value keeps the id, including a random fallback, the same across restarts.
		cachedImei = LocalPrefs.getInstance().getImeiCache();
		if (cachedImei != null) {
			return cachedImei;
		}

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceStr;
		try {
			deviceStr = tm.getDeviceId();
		} catch (Exception e) {
			deviceStr = null;
		}
		if (deviceStr != null) {
			deviceStr = deviceStr.toUpperCase();
		}
		if (TextUtils.isEmpty(deviceStr)) {
			deviceStr = "KY" + android.os.Build.MODEL;
			if (android.os.Build.VERSION.SDK_INT > 8) {
				deviceStr += android.os.Build.SERIAL;
			}
			Random rand = new Random(System.currentTimeMillis());
			deviceStr += (Long.toHexString(rand.nextLong()));
			/**
			 * replace spaces with 'z'
			 */
			deviceStr = deviceStr.replace(" ", "z");

		}
		cachedImei = deviceStr;
		// Stored even when it came from telephony, so a later process reads it back instead of
		// querying telephony again.
		LocalPrefs.getInstance().setImeiCache(cachedImei);
		return cachedImei;
	}

	private final static byte[] encodeTable = new byte[256];
	private final static byte[] decodeTable = new byte[256];
	static {
		encodeTable['0'] = 'K';
		encodeTable['1'] = 'T';
		encodeTable['2'] = 'I';
		encodeTable['3'] = 'S';
		encodeTable['4'] = 'm';
		encodeTable['5'] = 'C';
		encodeTable['6'] = 'j';
		encodeTable['7'] = 'n';
		encodeTable['8'] = 'l';
		encodeTable['9'] = '5';
		encodeTable['a'] = '9';
		encodeTable['b'] = 'k';
		encodeTable['c'] = 'A';
		encodeTable['d'] = 'X';
		encodeTable['e'] = 'B';
		encodeTable['f'] = 'D';
		encodeTable['g'] = 'd';
		encodeTable['h'] = 'U';
		encodeTable['i'] = 'Q';
		encodeTable['j'] = '0';
		encodeTable['k'] = '2';
		encodeTable['l'] = 'a';
		encodeTable['m'] = 'x';
		encodeTable['n'] = 'i';
		encodeTable['o'] = 'V';
		encodeTable['p'] = 'R';
		encodeTable['q'] = 'M';
		encodeTable['r'] = 'J';
		encodeTable['s'] = 'N';
		encodeTable['t'] = 'H';
		encodeTable['u'] = 'c';
		encodeTable['v'] = 'v';
		encodeTable['w'] = 'g';
		encodeTable['x'] = '1';
		encodeTable['y'] = 'u';
		encodeTable['z'] = 'E';
		encodeTable['A'] = 'P';
		encodeTable['B'] = 'Y';
		encodeTable['C'] = '7';
		encodeTable['D'] = 'G';
		encodeTable['E'] = 'h';
		encodeTable['F'] = 'o';
		encodeTable['G'] = 'p';
		encodeTable['H'] = 'z';
		encodeTable['I'] = 'O';
		encodeTable['J'] = 'r';
		encodeTable['K'] = 'q';
		encodeTable['L'] = 'e';
		encodeTable['M'] = 'L';
		encodeTable['N'] = 'b';
		encodeTable['O'] = 'W';
		encodeTable['P'] = '3';
		encodeTable['Q'] = '6';
		encodeTable['R'] = '8';
		encodeTable['S'] = 's';
		encodeTable['T'] = 'f';
		encodeTable['U'] = '4';
		encodeTable['V'] = 'y';
		encodeTable['W'] = 'w';
		encodeTable['X'] = 'F';
		encodeTable['Y'] = 'Z';
		encodeTable['Z'] = 't';

		decodeTable['0'] = 'j';
		decodeTable['1'] = 'x';
		decodeTable['2'] = 'k';
		decodeTable['3'] = 'P';
		decodeTable['4'] = 'U';
		decodeTable['5'] = '9';
		decodeTable['6'] = 'Q';
		decodeTable['7'] = 'C';
		decodeTable['8'] = 'R';
		decodeTable['9'] = 'a';
		decodeTable['A'] = 'c';
		decodeTable['B'] = 'e';
		decodeTable['C'] = '5';
		decodeTable['D'] = 'f';
		decodeTable['E'] = 'z';
		decodeTable['F'] = 'X';
		decodeTable['G'] = 'D';
		decodeTable['H'] = 't';
		decodeTable['I'] = '2';
		decodeTable['J'] = 'r';
		decodeTable['K'] = '0';
		decodeTable['L'] = 'M';
		decodeTable['M'] = 'q';
		decodeTable['N'] = 's';
		decodeTable['O'] = 'I';
		decodeTable['P'] = 'A';
		decodeTable['Q'] = 'i';
		decodeTable['R'] = 'p';
		decodeTable['S'] = '3';
		decodeTable['T'] = '1';
		decodeTable['U'] = 'h';
		decodeTable['V'] = 'o';
		decodeTable['W'] = 'O';
		decodeTable['X'] = 'd';
		decodeTable['Y'] = 'B';
		decodeTable['Z'] = 'Y';
		decodeTable['a'] = 'l';
		decodeTable['b'] = 'N';
		decodeTable['c'] = 'u';
		decodeTable['d'] = 'g';
		decodeTable['e'] = 'L';
		decodeTable['f'] = 'T';
		decodeTable['g'] = 'w';
		decodeTable['h'] = 'E';
		decodeTable['i'] = 'n';
		decodeTable['j'] = '6';
		decodeTable['k'] = 'b';
		decodeTable['l'] = '8';
		decodeTable['m'] = '4';
		decodeTable['n'] = '7';
		decodeTable['o'] = 'F';
		decodeTable['p'] = 'G';
		decodeTable['q'] = 'K';
		decodeTable['r'] = 'J';
		decodeTable['s'] = 'S';
		decodeTable['t'] = 'Z';
		decodeTable['u'] = 'y';
		decodeTable['v'] = 'v';
		decodeTable['w'] = 'W';
		decodeTable['x'] = 'm';
		decodeTable['y'] = 'V';
		decodeTable['z'] = 'H';
	}

	public static String substitute(String s) {
		if (TextUtils.isEmpty(s))
			return s;

		// getBytes uses the platform default charset. Bytes with the high bit set, such as parts
		// of multi-byte characters, and ASCII bytes without a table entry are copied unchanged, so
		// the length is kept; the high-bit test also keeps the index non-negative.
		byte[] arr = s.getBytes();
		byte[] data = new byte[arr.length];

		for (int i = 0; i < arr.length; ++i) {
			if ((arr[i] & 0x80) == 0 && encodeTable[arr[i]] != 0) {
				data[i] = encodeTable[arr[i]];
			} else {
				data[i] = arr[i];
			}
		}
		return new String(data);
	}

	public static int getSettingsInt(ContentResolver cr, String name) {
		// Returns -1 when the setting is absent or cannot be read.
		int result = -1;
		try {
			result = Settings.System.getInt(cr, name);
		} catch (Exception e) {
		}

		return result;
	}

	public static void putSettingsInt(ContentResolver cr, String name, int value) {
		// -1 is skipped, so a value that getSettingsInt read as absent is never written back;
		// write failures are swallowed.
		if (value == -1) {
			return;
		}
		try {
			Settings.System.putInt(cr, name, value);
		} catch (Exception e) {
		}
	}
}
