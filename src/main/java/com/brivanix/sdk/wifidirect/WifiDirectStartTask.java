/*
 * Brings up a Wi-Fi Direct group with this device as owner and reports its network details. run
 * opens a ServerAcceptor unless in invite mode, picks a channel list and then handles messages
 * from a MessageQueue one at a time. The listener classes and the P2P info callbacks post the
 * messages; some listeners also advance channelIndex. The usual order is cancel connect, optional
 * remove group, set channel, create group, then connection info and group info, with a 20-second
 * timeout armed on the first channel attempt. On success the result holds the server, local IP and
 * a DmHostInfo; on failure the helper and server are stopped.
 */
package com.brivanix.sdk.wifidirect;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.text.TextUtils;

import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.api.DmErrorCode;
import com.brivanix.sdk.api.DmHostInfo;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.api.ExtendConfig;
import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.sdk.broadcast.HotspotNameCodec;
import com.brivanix.sdk.broadcast.LocalPrefs;
import com.brivanix.sdk.broadcast.WifiUtils;
import com.brivanix.sdk.connection.ServerAcceptor;
import com.brivanix.sdk.task.BaseTask;
import com.brivanix.sdk.task.Task;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WifiDirectStartTask extends BaseTask implements WifiP2pManager.ConnectionInfoListener,
		WifiP2pManager.GroupInfoListener, Task {

	/**
	 * Matches system group names such as DIRECT-ab-Phone and captures the part after the
	 * two-character tag, here Phone.
	 */
	private static final String pattern = "DIRECT-.{2}-(.+)";
	private static final String TAG = "WifiDirectStartTask";
	protected WifiDirect helper;
	/**
	 * Written by the listeners and callbacks and read only by run; the message codes are listed
	 * above the loop in run.
	 */
	MessageQueue queue;
	private static final int[] DEFAULT_CHANNELS = { 1, 2, 3, 4, 5, 6, 7, 8, 9,
			10, 11 };
	private boolean forceGroupOwner;
	private String ssidPrefix;
	private ServerAcceptor hostServer;
	/**
	 * Index of the next channel to try. A value equal to channels.length means every channel has
	 * been tried; set channel then passes 0, and a createGroup failure cancels instead of
	 * retrying.
	 */
	int channelIndex = 0;
	int[] channels;
	private boolean is5G;
	private ExtendConfig extendConfig;

	public WifiDirectStartTask(WifiDirect helper, String ssidPrefix,
							   ExtendConfig config, boolean forceGroupOwner) {
		this.helper = helper;
		this.queue = new MessageQueue();
		this.ssidPrefix = ssidPrefix;
		this.forceGroupOwner = forceGroupOwner;
		if (config == null) {
			extendConfig = new ExtendConfig();
		} else {
			extendConfig = config;
		}
		this.is5G = extendConfig.isEnable5G();
	}

	/**
	 * Returns the group name without padding, for matching against the system's name later, but
	 * sets the device name padded with tailCut spaces. Example: name abc with tailCut 3 gives the
	 * device name "abc   ".
	 */
	private String prepareGroupName(int port) {
		int tailCut = LocalPrefs.getInstance().getP2pTailCut();
		String groupName;
		if (extendConfig.getApMode() == ExtendConfig.AP_INVITE) {
			groupName = extendConfig.getExtra();
		} else {
			groupName = HotspotNameCodec.encodeForAp(ssidPrefix,
					forceGroupOwner, port, extendConfig, tailCut);
		}
		helper.setDeviceName(padWithSpaces(groupName, tailCut));

		return groupName;
	}

	private static String padWithSpaces(String str, int num) {
		for (int i = 0; i < num; i++) {
			str += " ";
		}
		return str;
	}
	
	
      private void registerWifiReceiver(){
    	  IntentFilter filter = new IntentFilter();
    	  filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
   	      DmZapyaSDK.getContext().registerReceiver(wifiReceiver, filter);
     }
     
      /**
       * Exceptions are swallowed, so this can run when the receiver was never registered or was
       * already removed; run relies on that when it calls it both on restart and at exit.
       */
      private void unregisterWifiReceiver(){
    	  try{
    		  DmZapyaSDK.getContext().unregisterReceiver(wifiReceiver);
    	  }catch(Exception e){
    		  
    	  }
    	
     }
    private  BroadcastReceiver wifiReceiver = new P2pConnectionReceiver(this);

	@Override
	public void cancel() {
		abort();
	}

	/**
	 * Drops pending messages and posts cancel with arg 0, so run ends with error code 0.
	 */
	public void abort() {
		this.queue.removeAll();
		this.queue.enqueueWhatArg(0, 0);
	}

	@Override
	public DmConnectionState getState() {
		if (taskResult.isSuccess()) {
			return DmConnectionState.STATE_P2P_START;
		}
		return DmConnectionState.STATE_IDLE;
	}

	@Override
	public String getName() {
		return "WifiDirectStartTask";
	}

	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		if (info != null && DmZapyaSDK.debugMode) {
			DebugLog.logWarn(TAG,
					"onConnectionInfoAvailable : isGroupOwner ----  "
							+ info.isGroupOwner + " ---- group address:"
							+ info.groupOwnerAddress);
		}
		// Only a formed group that this device owns posts message 5; other updates are only
		// logged.
		if (info != null && info.isGroupOwner && info.groupFormed) {
			queue.enqueueMessage(5, 0, info);
		}
	}

	@Override
	public void onGroupInfoAvailable(WifiP2pGroup group) {
		if (group != null && group.isGroupOwner()) {
			queue.enqueueMessage(6, 0,
					group);
		} else {
			// A null group, or one this device does not own, cancels the loop with
			// ERROR_P2P_CREATE_FAILED.
			queue.enqueueWhatArg(0, DmErrorCode.ERROR_P2P_CREATE_FAILED);
		}
	}

	@Override
	public void run() {
		String address = null;
		int port = 0;

		// In invite mode no server is opened and port stays 0; a negative port from open ends the
		// task before any P2P work.
		if (extendConfig.getApMode() != ExtendConfig.AP_INVITE) {
			hostServer = new ServerAcceptor();
			port = hostServer.open();
			if (port < 0) {
				taskResult.setErrorCode(DmErrorCode.ERROR_SERVER_NOT_STARTED);
				return;
			}
		}
        
		
		
		// For 5 GHz, prefers 149, then 136, otherwise the last channel listed; an empty or missing
		// list falls back to 2.4 GHz channels 1 to 11. Example: choices 36, 40, 44 give only 44.
		if (is5G) {
			List<Integer> choices = WifiUtils.get5GhzChannels();
			if (choices == null || choices.size() == 0) {
				channels = DEFAULT_CHANNELS;
			} else if (choices.contains(149))
			{
				channels = new int[] { 149 };
			} else if (choices.contains(136))
			{
				channels = new int[]{136};
			} else{
				channels = new int[] { choices.get(choices.size() - 1) };
			}
		} else {
			channels = DEFAULT_CHANNELS;
		}
		helper.start();
		helper.deletePersistentGroups();
		// Message 1 waits in the queue while the group name is prepared and is handled when the
		// loop starts.
		queue.enqueueWhat(1);
		String name = prepareGroupName(port);
		
		QueuedMessage message;
		
		// message codes: 0 cancel, 1 cancel connect, 2 remove group, 3 create group,
		// 4 create group timeout, 5 connection info, 6 group info, 7 set channel
		while (true) {
			message = queue.next();

			if (message.what == 0) {
				if (DmZapyaSDK.debugMode) {
					DebugLog.logDebug(TAG, "p2p cancel");
				}
				taskResult.setErrorCode(message.arg1);
				break;
				
			} else if (message.what == 1) {
				helper.cancelConnect(new FirstStageListener(this));
			} else if (message.what == 2) {
				helper.removeGroup(new RetryListener(this));
			} else if (message.what == 7) {
				// Only the first channel attempt arms the 20-second timeout (4) and registers the
				// connection receiver; the restart at message 5 resets channelIndex to 0, so that
				// path arms them again.
				if(channelIndex == 0){
					queue.enqueueDelayed(4, 20000);
					registerWifiReceiver();
				}
	
				
				int channel = channelIndex >= channels.length ? 0
						: channels[channelIndex];
				// A false return means channels cannot be set here; channelIndex jumps to the end
				// and the group is created directly, so a createGroup failure then cancels.
				if (!helper.setWifiP2pChannels(channel, new ChannelListener(
						this))) {
					channelIndex = channels.length;
					queue.enqueueWhat(3);
				}
				continue;
			} else if (message.what == 3) {
				helper.createGroup(new GroupCreateListener(this));
				continue;
			} else if (message.what == 4) {
				taskResult.setErrorCode(DmErrorCode.ERROR_P2P_CREATE_FAILED);
				break;

			} else if (message.what == 5) {
				WifiP2pInfo info = (WifiP2pInfo) message.obj;
				address = info.groupOwnerAddress.getHostAddress();
				// The group address is saved only while no P2P IP is saved yet; once saved, later
				// message 5s skip this block, so the restart below happens at most once per run.
				if (DmZapyaSDK.enableHostStaticIp
						&& LocalPrefs.getInstance().getLocalP2pIp(null) == null) {
					String previousLocalHotspotIp = LocalPrefs.getInstance()
							.getDefaultP2pIp();
					LocalPrefs.getInstance().setLocalP2pIp(address);
					// the group owner address changed: tear down and build the group again
					if (!TextUtils.equals(previousLocalHotspotIp, address)) {
						unregisterWifiReceiver();
						this.channelIndex = 0;
						helper.cancelConnect(null);
						helper.removeGroup(null);
						queue.enqueueWhat(1);
						name = prepareGroupName(port);
						if (DmZapyaSDK.debugMode) {
							DebugLog.logDebug(TAG, "p2p local ip = " + address);
						}
						continue;
					}
				}
				if (hostServer != null) {
					taskResult.putExtra("server", hostServer);
				}
				taskResult.putExtra("local_ip", address);
				// The group info reply arrives in onGroupInfoAvailable, which posts message 6 or a
				// cancel.
				helper.requestGroupInfo(this);
				continue;
			} else if (message.what == 6) {
				WifiP2pGroup group = (WifiP2pGroup) message.obj;
				boolean error = false;
				String groupNameFromSystem = group.getNetworkName();
				if (groupNameFromSystem != null) {
					// endsWith accepts a system prefix such as DIRECT-ab- in front of the name.
					if (groupNameFromSystem.endsWith(name)) {
						taskResult.setSuccess();
					} else {
						// the system shortened the group name: remember how much was cut off
						Matcher matcher = Pattern.compile(pattern).matcher(
								groupNameFromSystem);
						if (matcher.find()) {
							groupNameFromSystem = matcher.group(1);
							if (name.contains(groupNameFromSystem)) {
								// Example: name ABCDEFGH (8 characters) and system name
								// DIRECT-ab-ABCDE give the capture ABCDE (5), so tailCut 3 is
								// saved for the next group name.
								int tailCut = name.length()
										- groupNameFromSystem.length();
								if (tailCut > 0) {
									LocalPrefs.getInstance().setP2pTailCut(
											tailCut);
								}
							}
						}
						taskResult.setErrorCode(DmErrorCode.ERROR_P2P_CREATE_FAILED);
						taskResult.putExtra("restart_hs", new Object());
						error = true;
					}
				} else {
					taskResult.setErrorCode(DmErrorCode.ERROR_P2P_CREATE_FAILED);
					taskResult.putExtra("restart_hs", new Object());
					error = true;
				}

				if (error) {

					break;
				}
				DmHostInfo info = new DmHostInfo(true, address);
				info.mSSID = group.getNetworkName();
				info.mPassphrase = group.getPassphrase();
				// && binds tighter than ||: 2.4 GHz is reported when a listed channel was in use
				// on a non-5 GHz run, or when getBandSupport returns bandTwoGhz; otherwise, for
				// example after falling back to channel 0, the band is unknown.
				if (channelIndex < channels.length && !is5G
						|| WifiUtils.getBandSupport() == WifiUtils.bandTwoGhz) {
					info.mBandType = DmHostInfo.BAND_2G;
				} else {
					info.mBandType = DmHostInfo.BAND_UNKNOWN;
				}
				if (DmZapyaSDK.debugMode) {
					DebugLog.logDebug(TAG, "p2p ssid = " + info.mSSID);
				}
				taskResult.putExtra("p2p_network", info);
				break;
			}
		}
		// Every exit removes the receiver and resets the P2P channel to 0; only failed runs stop
		// the helper and the server.
		unregisterWifiReceiver();
		if (!taskResult.isSuccess()) {
			helper.stop();
			if (hostServer != null) {
				hostServer.stop();
			}
		}
		helper.setWifiP2pChannels(0, null);

	}

}
