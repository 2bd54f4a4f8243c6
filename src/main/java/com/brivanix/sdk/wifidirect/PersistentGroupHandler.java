/*
 * Invocation handler behind the proxy that WifiP2pHelper registers as the hidden persistent-group
 * listener. On onPersistentGroupInfoAvailable it reads the group list reflectively and deletes
 * each group by network id through the helper's manager and channel. Every call returns null.
 */
package com.brivanix.sdk.wifidirect;

import android.net.wifi.p2p.WifiP2pGroup;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Collection;

class PersistentGroupHandler implements InvocationHandler {
	private final Method deleteMethod;
	final WifiP2pHelper helper;

	PersistentGroupHandler(WifiP2pHelper helper, Method deleteMethod) {
		this.helper = helper;
		this.deleteMethod = deleteMethod;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getName().equals("onPersistentGroupInfoAvailable")) {
			try {
				Class<?> c = Class.forName("android.net.wifi.p2p.WifiP2pGroupList");
				Object o = c.cast(args[0]);
				Method me = c.getMethod("getGroupList");
				Collection<WifiP2pGroup> collection = (Collection<WifiP2pGroup>) me.invoke(o);
				// Any exception leaves the loop, so groups after a failing one stay.
				for (WifiP2pGroup g : collection) {
					Object id = WifiP2pGroup.class.getMethod("getNetworkId").invoke(g);
					deleteMethod.invoke(helper.manager, helper.channel, id, null);
				}
			} catch (Exception e) {

			}
		}
		return null;
	}

}
