/*
 * Finds the Wi-Fi hardware address by trying three sources in turn: the Wi-Fi connection info, the
 * address file under /sys/class/net, then the matching java.net.NetworkInterface. The interface
 * name comes from a system property, defaulting to wlan0. Both fallbacks write a static cache that
 * the file reader checks first, so after one success the file is not read again. Also formats
 * address bytes and lists tethered interfaces through a ConnectivityManager method found by
 * reflection.
 */
package com.brivanix.sdk.broadcast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import com.brivanix.sdk.api.DmZapyaSDK;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class MacAddressUtil {

	/**
	 * Set only by a successful fallback read and checked only by readMacFromSysfs.
	 */
	private static String cachedMac = null;

	/**
	 * A missing or empty property yields wlan0, because TextUtils.isEmpty treats null as empty.
	 */
	public static String getWifiInterfaceName() {
		// First, try a SystemProperty
		String name = SystemPropertyReader.get("wifi.interface");
		if (!TextUtils.isEmpty(name)) {
			return name;
		}

		// Otherwise fall back to wlan0
		return "wlan0";
	}

	/**
	 * Converts a byte array to a colon-separated hex MAC string.
	 */

	public static String bytesToMacString(byte[] bytes) {

		// Each byte is masked to 0..255 and padded to two lowercase hex digits, e.g. {0x0A, 0xFF}
		// gives 0a:ff; an empty array gives an empty string.
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			String conv = Integer.toHexString(bytes[i] & 0xFF);
			if (conv.length() == 1) {
				conv = '0' + conv;
			}
			builder.append(conv);

			if (i < bytes.length - 1) {
				builder.append(":");
			}
		}
		return builder.toString();
	}

	public static boolean containsString(String interfaceName, String[] ifaces) {
		if (ifaces == null || ifaces.length == 0) {
			return false;
		}
		for (String iface : ifaces) {
			if (iface.equals(interfaceName)) {
				return true;
			}
		}
		return false;
	}

	public static String[] getTetheredInterfaces(Context context)
			throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Looked up by name at run time; reflection failures reach the caller as the declared
		// exceptions.
		Method m = connManager.getClass().getMethod("getTetheredIfaces");
		return (String[]) m.invoke(connManager);

	}

	/**
	 * Makes an attempt to read the MAC address: first from the wifi manager,
	 * then from /sys/class/net, then from the network interfaces.
	 * 
	 * @return the MAC address, or null if it can't be read
	 */
		public static String getMacAddress() {

		String mac = null;
		try {

			WifiInfo inf = DmZapyaSDK.wifiManager().getConnectionInfo();
			if (inf != null) {
				mac = inf.getMacAddress();
			}

			// Falls back when the connection info has no address or reports 02:00:00:00:00:00; any
			// exception on the way makes the result null.
			if (TextUtils.isEmpty(mac) || "02:00:00:00:00:00".equals(mac)) {
				mac = readMacFromSysfs();
				if (TextUtils.isEmpty(mac)) {
					mac = readMacFromNetworkInterfaces();
				}
			}

		} catch (Exception e) {
			mac = null;
		}
		return mac;
	}

	private static String readMacFromSysfs() {

		if (!TextUtils.isEmpty(cachedMac)) {
			return cachedMac;
		}
		String mac = null;
		String name = getWifiInterfaceName();
		BufferedReader reader = null;
		try {
			// Only the first line is used; a missing file or read error leaves the result null and
			// the cache unchanged.
			String pathName = "/sys/class/net/"+name+"/address";

			reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(pathName)));
			cachedMac = reader.readLine();
			mac = cachedMac;
		} catch (Exception e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// Can be ignored safely.
				}
			}
		}
		return mac;
	}

	private static String readMacFromNetworkInterfaces() {


		String name = getWifiInterfaceName();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface
					.getNetworkInterfaces();
			NetworkInterface networkInterface;
			while (interfaces.hasMoreElements()) {
				try {
					networkInterface = interfaces.nextElement();
					String interfaceName = networkInterface.getDisplayName();

					// Failures for one interface, such as a null hardware address, are caught and
					// the scan moves on.
					if (name.equals(interfaceName)) {
						byte[] macBytes = networkInterface.getHardwareAddress();
						String mac = bytesToMacString(macBytes);
						if (!TextUtils.isEmpty(mac)) {
							cachedMac = mac;
							return cachedMac;
						}
					}
				} catch (Exception e) {

				}
			}
		} catch (SocketException e) {

		}

		return null;
	}
}
