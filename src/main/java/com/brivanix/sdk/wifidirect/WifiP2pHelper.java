/*
 * Wraps WifiP2pManager and its Channel. Both are obtained only when WifiUtils reports Wi-Fi Direct
 * support; otherwise the wrappers do nothing and return false. True means the request was handed
 * to the manager, not that it succeeded; the outcome arrives through the listener on the channel's
 * looper. Exceptions are caught and turn into false. setWifiP2pChannels, setDeviceName and
 * deletePersistentGroups reach hidden manager methods by reflection.
 */
package com.brivanix.sdk.wifidirect;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Looper;

import com.brivanix.sdk.broadcast.WifiUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class WifiP2pHelper {
	/**
	 * Null when Wi-Fi Direct is unsupported, which isReady reports.
	 */
	WifiP2pManager manager;
	Channel channel;

	public WifiP2pHelper(Looper looper, Context context) {
		if (WifiUtils.isWifiDirectSupported()) {
			manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
			// With a null ChannelListener, loss of the channel is not reported here.
			channel = manager.initialize(context, looper, null);
		}

	}

	public boolean isReady() {
		return manager != null && channel != null;
	}

	/**
	 * Calls the hidden setWifiP2pChannels by reflection, passing 0 as the first int and
	 * operatingChannel as the second. Returns false if the method is missing or the call throws.
	 */
	public boolean setWifiP2pChannels(int operatingChannel, ActionListener listener) {
		if (manager == null || channel == null) {
			return false;
		}
		try {
			// getMethod finds public methods only, including inherited ones.
			Method m = manager.getClass().getMethod("setWifiP2pChannels", Channel.class, int.class, int.class,
					ActionListener.class);
			m.invoke(manager, channel, 0, operatingChannel, listener);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public boolean connect(WifiP2pConfig config, ActionListener listener) {
		try {
			if (manager != null && channel != null) {
				manager.connect(channel, config, listener);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public boolean discoverPeers(ActionListener listener) {
		try {
			if (manager != null && channel != null) {
				manager.discoverPeers(channel, listener);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public boolean requestConnectionInfo(ConnectionInfoListener listener) {
		try {
			if (manager != null && channel != null) {
				manager.requestConnectionInfo(channel, listener);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public boolean requestGroupInfo(GroupInfoListener listener) {
		try {
			if (manager != null && channel != null) {
				manager.requestGroupInfo(channel, listener);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public boolean requestPeers(PeerListListener listener) {
		try {
			if (manager != null && channel != null) {
				manager.requestPeers(channel, listener);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * getDeclaredMethod searches WifiP2pManager itself only. A missing or inaccessible method
	 * throws and yields false.
	 */
	public boolean setDeviceName(String groupName, ActionListener listener) {
		if (manager == null || channel == null) {
			return false;
		}
		try {
			Method m = WifiP2pManager.class.getDeclaredMethod("setDeviceName", Channel.class, String.class,
					ActionListener.class);
			m.invoke(manager, channel, groupName, listener);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	// Deletes every persistent group through the hidden persistent group API.
	public void deletePersistentGroups() {
		// The hidden listener type is found by name among nested classes, and the method returns
		// silently if none matches. Deletion runs later in PersistentGroupHandler when the manager
		// delivers the list, so this returns before any group is gone.
		try {
			Class<?>[] nestedTypes = WifiP2pManager.class.getDeclaredClasses();
			Class<?> listenerClass = null;
			for (Class<?> type : nestedTypes) {
				if (type.getName().contains("PersistentGroupInfoListener")) {
					listenerClass = type;
					break;
				}
			}
			if (listenerClass == null) {
				return;
			}
			Method deleteMethod = WifiP2pManager.class.getDeclaredMethod("deletePersistentGroup", Channel.class, int.class,
					WifiP2pManager.ActionListener.class);
			// A dynamic proxy implements the hidden listener. Its callback deletes each reported
			// group through deleteMethod.
			Object proxyObj = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class[]{listenerClass},
					new PersistentGroupHandler(this, deleteMethod));
			// The request method is looked up with the discovered listener type as its parameter
			// type.
			Method requestMethod = WifiP2pManager.class.getDeclaredMethod("requestPersistentGroupInfo", Channel.class, listenerClass);
			requestMethod.invoke(manager, channel, proxyObj);
		} catch (Exception e) {
		}

	}

	public boolean stopPeerDiscovery(ActionListener listener) {
		try {
			if (manager != null && channel != null) {
				manager.stopPeerDiscovery(channel, listener);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public boolean cancelConnect(ActionListener listener) {
		try {
			if (manager != null && channel != null) {
				manager.cancelConnect(channel, listener);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public boolean removeGroup(ActionListener listener) {
		try {
			if (manager != null && channel != null) {
				manager.removeGroup(channel, listener);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public boolean createGroup(ActionListener listener) {
		try {
			if (manager != null && channel != null) {
				manager.createGroup(channel, listener);
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

}
