/*
 * Configures a WifiConfiguration for DHCP or for a static IPv4 address by writing its hidden
 * fields through reflection. setStaticIp is the entry point: it sets the assignment enum and then,
 * on API 21 and above, builds a new StaticIpConfiguration inside mIpConfiguration. On API 11 to 20
 * it rewrites the address, route and DNS lists of linkProperties instead. Static addresses use a
 * /24 prefix with the gateway at .1 of the same network, and reflection failures surface as
 * checked exceptions.
 */
package com.brivanix.sdk.broadcast;

import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Sets ip assignment, static ip, gateway and dns servers of a WifiConfiguration
 * through reflection on its hidden fields.
 */
public final class WifiStaticIpConfigurer {

	private static String gatewayOf(String ip) {
		final String prefix = ip.substring(0, ip.lastIndexOf("."));
		return prefix + ".1";
	}

	/**
	 * Looks up a public field and sets it to the enum constant named by value, such as the assign
	 * string; an unknown name throws IllegalArgumentException.
	 */
	private static void setEnumField(Object conf, String value, String fieldName)
			throws IllegalAccessException, NoSuchFieldException {
		Field f = conf.getClass().getField(fieldName);
		f.set(conf, Enum.valueOf((Class<Enum>) f.getType(), value));
	}

	private static void setIpAssignment(String assign, WifiConfiguration conf)
			throws IllegalAccessException, NoSuchFieldException {
		// From API 21 the assignment lives in the IpConfiguration object; below that it is a field
		// of WifiConfiguration itself.
		if (Build.VERSION.SDK_INT >= 21) {
			// mIpConfiguration (android.net.IpConfiguration).ipAssignment
			final Object ipConfiguration = getPrivateField(conf, "mIpConfiguration");
			if (ipConfiguration != null) {
				setEnumField(ipConfiguration, assign, "ipAssignment");
			}
		} else {
			setEnumField(conf, assign, "ipAssignment");
		}
	}

	private static void setPrivateField(Object obj, String fieldName, Object value)
			throws IllegalAccessException, NoSuchFieldException {
		// getDeclaredField finds only fields declared on the object's own runtime class, not
		// inherited ones.
		Field f = obj.getClass().getDeclaredField(fieldName);
		f.setAccessible(true);
		f.set(obj, value);
		f.setAccessible(false);
	}

	private static void setStaticIpConfig(InetAddress ipAddress, InetAddress gateway,
			WifiConfiguration wifiConf, boolean hotspot)
			throws IllegalAccessException, NoSuchFieldException, ClassNotFoundException,
			InstantiationException, NoSuchMethodException, InvocationTargetException {
		int prefixLength = 24;

		// mIpConfiguration (android.net.IpConfiguration).staticIpConfiguration
		// (android.net.StaticIpConfiguration):
		// ipAddress (android.net.LinkAddress)
		// gateway (InetAddress)
		// dnsServers (ArrayList<InetAddress>)
		final Object ipConfiguration = getPrivateField(wifiConf, "mIpConfiguration");
		if (ipConfiguration != null) {
			// A fresh object replaces any existing static configuration, so earlier addresses and
			// DNS entries are discarded.
			Object staticIpConfiguration = Class.forName("android.net.StaticIpConfiguration")
					.getConstructor().newInstance();

			ArrayList<InetAddress> dnsServers = (ArrayList<InetAddress>) getPrivateField(
					staticIpConfiguration, "dnsServers");
			try {
				// Hotspot networks use the gateway as their only DNS server, while other networks
				// get two fixed addresses and no gateway entry.
				if (hotspot) {
					dnsServers.add(gateway);
				} else {
					dnsServers.add(InetAddress.getByName("8.8.8.8"));
					dnsServers.add(InetAddress.getByName("4.4.4.4"));
				}
			} catch (UnknownHostException e) {
			} ;
			setPrivateField(
					staticIpConfiguration,
					"ipAddress",
					Class.forName("android.net.LinkAddress")
							.getConstructor(InetAddress.class, Integer.TYPE)
							.newInstance(ipAddress, prefixLength));

			setPrivateField(staticIpConfiguration, "gateway", gateway);

			setPrivateField(ipConfiguration, "staticIpConfiguration", staticIpConfiguration);
		}
	}

	private static Object getPrivateField(Object instance, String fieldName)
			throws IllegalAccessException, NoSuchFieldException {
		Field f = instance.getClass().getDeclaredField(fieldName);
		f.setAccessible(true);
		return f.get(instance);
	}

	private static Object getFieldValue(Object instance, String fieldName)
			throws IllegalAccessException, NoSuchFieldException {
		// Unlike getPrivateField, getField reaches only public fields, but it also finds inherited
		// ones.
		Field f = instance.getClass().getField(fieldName);
		return f.get(instance);
	}

	public static void setStaticIp(String assign, WifiConfiguration conf, String ip)
			throws ClassNotFoundException, IllegalAccessException, InstantiationException,
			NoSuchFieldException, NoSuchMethodException, InvocationTargetException,
			UnknownHostException {
		// DHCP, or an empty ip, only changes the assignment and leaves address fields untouched;
		// the comparison with "DHCP" is case-sensitive.
		if (assign.equals("DHCP") || TextUtils.isEmpty(ip)) {
			setIpAssignment(assign, conf);
		} else {
			final boolean isHotspot = isDirectSsid(conf);
			final String gatewayString = gatewayOf(ip);

			// Below API 11 the static branch makes no change at all.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setIpAssignment(assign, conf);

				if (Build.VERSION.SDK_INT >= 21) {
					setStaticIpConfig(InetAddress.getByName(ip),
							InetAddress.getByName(gatewayString), conf, isHotspot);
				} else {
					setLinkAddress(InetAddress.getByName(ip), 24, conf);
					setDefaultRoute(InetAddress.getByName(gatewayString), conf);
					setDnsServers(InetAddress.getByName(gatewayString), conf, isHotspot);
				}
			}
		}
	}

	private static void setDefaultRoute(InetAddress gateway, WifiConfiguration conf)
			throws ClassNotFoundException, IllegalAccessException, InstantiationException,
			NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		// From API 14 the gateway becomes the only entry in the route list; earlier versions keep
		// a plain gateway list instead.
		if (Build.VERSION.SDK_INT >= 14) {
			final Object linkProperties = getFieldValue(conf, "linkProperties");
			if (linkProperties != null) {
				// Android api only. so we should invoke "android.net.RouteInfo" by java reflection
				Class clazz = Class.forName("android.net.RouteInfo");
				Object routeInfo = clazz.getConstructor(InetAddress.class).newInstance(
						gateway);
				ArrayList<Object> routes = (ArrayList<Object>) getPrivateField(linkProperties,
						"mRoutes");
				routes.clear();
				routes.add(routeInfo);
			}
		} else {
			final Object linkProperties = getFieldValue(conf, "linkProperties");
			if (linkProperties != null) {
				final ArrayList<Object> mGateways = (ArrayList<Object>) getPrivateField(
						linkProperties, "mGateways");
				mGateways.clear();
				mGateways.add(gateway);
			}
		}
	}

	private static void setDnsServers(InetAddress gateway, WifiConfiguration conf, boolean hotspot)
			throws IllegalAccessException, NoSuchFieldException {
		final Object linkProperties = getFieldValue(conf, "linkProperties");
		if (linkProperties != null) {
			// mDnses (ArrayList<InetAddress>)
			final ArrayList<InetAddress> dnses = (ArrayList<InetAddress>) getPrivateField(
					linkProperties, "mDnses");
			dnses.clear();

			// Here the gateway is always the first DNS server, with the two fixed addresses added
			// after it unless the network is a hotspot.
			dnses.add(gateway);
			if (!hotspot) {
				try {
					dnses.add(InetAddress.getByName("8.8.8.8"));
					dnses.add(InetAddress.getByName("4.4.4.4"));
				} catch (UnknownHostException e) {
				}
			}
		}
	}

	private static boolean isDirectSsid(WifiConfiguration conf) {
		// Platform SSIDs are stored in double quotes, so the quote is part of the checked prefix.
		return conf.SSID != null && conf.SSID.startsWith("\"DIRECT-");
	}

	private static void setLinkAddress(InetAddress address, int prefixLength, WifiConfiguration conf)
			throws ClassNotFoundException, IllegalAccessException, InstantiationException,
			NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		final Object linkProperties = getFieldValue(conf, "linkProperties");
		if (linkProperties != null) {
			// android.net.LinkAddress.LinkAddress(InetAddress address, int prefixLength)
			Class clazz = Class.forName("android.net.LinkAddress");
			Object addr = clazz.getConstructor(InetAddress.class, Integer.TYPE).newInstance(
					address, prefixLength);
			ArrayList<Object> addrs = (ArrayList<Object>) getPrivateField(linkProperties,
					"mLinkAddresses");

			// Existing link addresses are cleared so the configuration ends up with a single
			// address.
			addrs.clear();
			addrs.add(addr);
		}
	}
}
