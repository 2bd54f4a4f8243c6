/*
 * Joins a peer's Wi-Fi Direct group and opens a TCP connection to the group owner. run() drives a
 * single-threaded loop over integer codes that listeners post to a MessageQueue. The usual path is
 * cancel a pending connect (1), discover (7), connect once the peer is listed (3), then connect
 * the socket once connection info names the owner (6). Retries use code 5, the timeout is code 4,
 * and abort or failure is code 0. On success the result holds the local P2P address and the open
 * client.
 */
package com.brivanix.sdk.wifidirect;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;

import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.api.DmErrorCode;
import com.brivanix.sdk.api.DmNetworkInfo;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.sdk.broadcast.WifiUtils;
import com.brivanix.sdk.connection.SocketConnection;
import com.brivanix.sdk.task.BaseTask;
import com.brivanix.sdk.task.Task;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class WifiDirectJoinTask extends BaseTask implements ConnectionInfoListener, GroupInfoListener, PeerListListener,
		Task {
	protected WifiDirect helper;
	MessageQueue queue;
	/**
	 * Set when code 3 issues a connect and cleared only by a ConnectListener failure, so repeated
	 * code 3 messages issue one request at a time.
	 */
	boolean connecting;
	/**
	 * Only the first code 6 is used, and its info stays in groupInfo for the code 5 retries.
	 */
	private boolean connectionInfoReceived;
	protected WifiP2pInfo groupInfo;
	private int port;
	/**
	 * With 10, the code 6 attempt plus nine code 5 retries run before the tenth code 5 ends with
	 * ERROR_SOCKET_BROKEN.
	 */
	private int socketRetries = 10;
	int connectRetries = 3; // 连接重试 三次
	private String peerAddress;
	private String groupName;
	private SocketConnection client;
	/**
	 * Volatile so that abort() from another thread is seen by connectSocket's polling loop.
	 */
	private volatile boolean cancelled;
	private BroadcastReceiver receiver = new JoinStateReceiver(this);

	public WifiDirectJoinTask(WifiDirect helper, String peerName, DmNetworkInfo networkInfo) {
		this.helper = helper;
		this.queue = new MessageQueue();
		this.peerAddress = networkInfo.getNetworkId();
		this.port = networkInfo.getPort();
		// A port of 0 falls back to 31637, as connectSocket does too.
		if (this.port == 0) {
			this.port = 31637;
		}
		this.groupName = peerName;

		// Limits the name to 32 bytes: first cut to 32 chars, then drop trailing chars until the
		// default-charset bytes fit. For example, 20 three-byte UTF-8 chars (60 bytes) shrink to
		// 10 (30 bytes).
		if (this.groupName.length() > 32) {
			this.groupName = this.groupName.substring(0, 32);
		}
		while (this.groupName.getBytes().length > 32) {
			this.groupName = this.groupName.substring(0, this.groupName.length() - 1);
		}
	}

	// 连接
	private boolean connectSocket(String host, int port) {
		taskResult.setErrorCode(0);
		if (port == 0) {
			port = 31637;
		}
		SocketChannel socket = null;
		// Non-blocking connect polled by finishConnect every 500 ms, at most 40 times (about 20
		// s), and left early on cancel. A refused connection throws out to the cleanup below.
		try {
			socket = SocketChannel.open();
			socket.configureBlocking(false);
			socket.connect(new InetSocketAddress(host, port));
			int retries = 40;
			while (retries > 0 && !cancelled && !socket.finishConnect()) {
				retries--;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
			if (!cancelled && socket.isConnected()) {
				// Back to blocking mode before SocketConnection takes over the channel.
				socket.configureBlocking(true);
				client = new SocketConnection();
				client.attach(socket, port);
				return true;
			}
		} catch (ConnectException e) {
		} catch (IOException e) {
		}
		if (socket != null)
			try {
				socket.close();
			} catch (IOException e) {
			}
		if (client != null) {
			client.close();
			client = null;
		}
		// Every failed attempt, including a cancelled one, schedules code 5 in 1 s. After abort
		// the immediate code 0 is already due ahead of it.
		queue.enqueueDelayed(5, 1000);
		return false;
	}

	private void registerJoinStateReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		DmZapyaSDK.getContext().registerReceiver(receiver, filter);
	}

	private void unregisterJoinStateReceiver() {
		try {
			DmZapyaSDK.getContext().unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}


	@Override
	public void cancel() {
		abort();
	}

	/**
	 * Clears all pending codes and queues code 0 with arg 0. The notify wakes next() even during a
	 * long delay, so the loop ends next with error code 0.
	 */
	public void abort() {
		cancelled = true;
		queue.removeAll();
		queue.enqueueWhatArg(0, 0);
	}

	@Override
	public DmConnectionState getState() {
		if (taskResult.isSuccess()) {
			return DmConnectionState.STATE_P2P_JOIN;
		}
		return DmConnectionState.STATE_IDLE;
	}


	@Override
	public String getName() {
		return "WifiDirectJoinTask";
	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		if (info != null && DmZapyaSDK.debugMode) {
			DebugLog.logWarn("WifiDirectJoinTask",
					"onConnectionInfoAvailable : isGroupOwner ----  " + info.isGroupOwner
							+ " ---- group address:"
							+ info.groupOwnerAddress);
		}
		// Null info or being group owner fails with 502; only a client holding the owner's address
		// proceeds. Info without an owner address (no group formed yet) is passed over, so a
		// later one is still used.
		if (info != null && !info.isGroupOwner) {
			if (info.groupOwnerAddress != null)
				queue.enqueueMessage(6, 0, info);
		} else {
			queue.enqueueWhatArg(0, DmErrorCode.ERROR_P2P_CONNECT_FAILED);
		}
	}

	@Override
	public void onGroupInfoAvailable(WifiP2pGroup group) {
		// No group yet, so discovery starts again.
		if (group == null) {
			helper.discoverPeers();
		}
	}

	@Override
	public void onPeersAvailable(WifiP2pDeviceList list) {
		// Each list that contains peerAddress, matched exactly and case-sensitively, posts one
		// code 3.
		if (list != null && list.getDeviceList() != null) {
			for (WifiP2pDevice d : list.getDeviceList()) {
				if (d.deviceAddress.equals(peerAddress)) {
					queue.enqueueWhat(3);
					break;
				}
			}
		}
	}

	public void run() {
		// Start comes before naming, since names are applied only once enabled. Persistent groups
		// are purged next, and code 1 is scheduled for 1 s later. Only after the receiver is
		// registered does discovery begin.
		helper.start();
		helper.setDeviceName(groupName);
		helper.deletePersistentGroups();
		queue.enqueueDelayed(1, 1000);
		registerJoinStateReceiver();
		helper.discoverPeers();
		while (true) {
			QueuedMessage msg = queue.next();
			// arg1 becomes the error code: 0 from abort, otherwise a failure code.
			if (msg.what == 0) {
				if (DmZapyaSDK.debugMode) {
					DebugLog.logDebug("WifiDirectJoinTask", "p2p cancel");
				}
				taskResult.setErrorCode(msg.arg1);
				break;
			} else if (msg.what == 1) {
				helper.cancelConnect(new DiscoverPeersListener(this));
			} else if (msg.what == 2) {
				helper.removeGroup(new RemoveGroupListener(this));
			} else if (msg.what == 7) {
				helper.discoverPeers();
				queue.enqueueDelayed(3, 10000);
				queue.enqueueDelayed(4, 60000);
			} else if (msg.what == 3) {
				if (!connecting) {
					connecting = true;
					// Push-button WPS with group-owner intent 0, the lowest preference for owning
					// the group.
					WifiP2pConfig config = new WifiP2pConfig();
					config.deviceAddress = peerAddress;
					config.wps.setup = WpsInfo.PBC;
					config.groupOwnerIntent = 0;
					helper.connect(config, new ConnectListener(this));
				}
			} else if (msg.what == 4) {
				// timed out
				taskResult.setErrorCode(DmErrorCode.ERROR_P2P_CONNECT_TIMEOUT);
				break;
			} else if (msg.what == 6) {
				if (connectionInfoReceived) {
					continue;
				}
				connectionInfoReceived = true;
				groupInfo = (WifiP2pInfo) msg.obj;
				// 开始连接
				if (connectSocket(groupInfo.groupOwnerAddress.getHostAddress(), port)) {
					taskResult.setSuccess();
					taskResult.putExtra("local_ip", WifiUtils.getP2pIpAddress());
					taskResult.putExtra("client", client);
					break;
				}
			} else if (msg.what == 5) {
				// socket连接失败
				socketRetries--;
				if (socketRetries <= 0) {
					taskResult.setErrorCode(DmErrorCode.ERROR_SOCKET_BROKEN);
					break;
				}
				if (connectSocket(groupInfo.groupOwnerAddress.getHostAddress(), port)) {
					taskResult.setSuccess();
					taskResult.putExtra("local_ip", WifiUtils.getP2pIpAddress());
					taskResult.putExtra("client", client);
					break;
				}
			}
		}
		// On failure helper.stop() also removes the group and restores the name. On success only
		// discovery stops, so the group stays up for the socket.
		unregisterJoinStateReceiver();
		if (!taskResult.isSuccess()) {
			helper.stop();
		} else {
			helper.stopPeerDiscovery();
		}
	}
}
