/*
 * Starts a hotspot and, except in invite mode, opens a ServerAcceptor whose port is encoded into
 * the network name. run records the current SSID, registers ApStateReceiver, runs startGroup and
 * unregisters the receiver. On failure it stops the server and restores Wi-Fi; on success it
 * publishes the server and the previous SSID. In automatic mode startGroup turns Wi-Fi off and
 * polls the AP state, falling back to 2.4 GHz when the receiver flags a 5 GHz failure. In manual
 * mode it writes the config, hands a SignalLock to the listener and waits. use5G, fiveGhzFailed
 * and manualSignal are shared with the receiver and with cancel.
 */
package com.brivanix.sdk.task;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.api.DmErrorCode;
import com.brivanix.sdk.api.DmHostInfo;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.api.ExtendConfig;
import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.sdk.broadcast.HotspotNameCodec;
import com.brivanix.sdk.broadcast.WifiUtils;
import com.brivanix.sdk.connection.ServerAcceptor;
import com.brivanix.sdk.connection.SignalListener;
import com.brivanix.sdk.connection.SignalLock;

public class StartHotspotTask extends BaseTask implements Task
{
	private String ssid;

	private String passphrase;

	private boolean plainName;

	private boolean cancelled;

	private ServerAcceptor server;

	private String lastSsid;

	private HotspotSettings restoreInfo;

	private ExtendConfig config;

	/**
	 * These are written by ApStateReceiver when a broadcast arrives and read by the polling loop
	 * in startGroup.
	 */
	boolean use5G;
	boolean fiveGhzFailed;
	SignalLock manualSignal;
	private SignalListener manualListener;

	private BroadcastReceiver apStateReceiver = new ApStateReceiver(this);

	public StartHotspotTask(String ssid, HotspotConfigData hotspotConfigData, SignalListener listener)
	{
		this.ssid = ssid;
		this.passphrase = hotspotConfigData.passphrase;
		this.plainName = hotspotConfigData.plainName;
		if (hotspotConfigData.extendConfig == null)
			config = new ExtendConfig();
		else
			config = hotspotConfigData.extendConfig;
		use5G = config.isEnable5G();
		// The signal and listener exist only in manual mode; elsewhere they stay null, and cancel
		// and run check for that.
		if (config.isManualMode())
		{
			manualSignal = new SignalLock();
			manualListener = listener;
		}
	}

	/**
	 * 判断wifi状态，仅当wifi状态为1的时候才打开热点
     */
	private boolean applyWifiConfig(WifiConfiguration apConfig)
	{
		if (WifiUtils.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
			return false;
		}

		boolean started = WifiUtils.startHotspot(apConfig);
		// On one specific device model the start call is issued again after 100 ms, and only the
		// second result is returned.
		if (Build.MODEL.equalsIgnoreCase("zte v889d")) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ignored) {
			}
			started = WifiUtils.startHotspot(apConfig);
		}
		return started;
	}

	/**
	 * 尝试开始一个群组
	 */
	private boolean startGroup()
	{
		if (DmZapyaSDK.debugMode) {
            DebugLog.logDebug("StartHotspotTask", "starting group");
        }
		// Success is set first; the setErrorCode calls below record any failure.
		taskResult.setSuccess();

		// In automatic mode Wi-Fi is switched off first, polling every 100 ms for up to 20 tries
		// (about 2 seconds) until it reports disabled.
		if (!config.isManualMode()) {
			disableWifi();
			int retryTimes = 0;
			while (retryTimes < 20 && WifiUtils.getWifiState() != WifiManager.WIFI_STATE_DISABLED && !cancelled) {
				try {
					Thread.sleep(100L);
					retryTimes++;
				} catch (InterruptedException ignored) {
				}
				disableWifi();
			}
			if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug("StartHotspotTask", "after disable wifi, wifi state : " + WifiUtils.getWifiState());
            }
		}

		String netName;
		if (config.getApMode() != ExtendConfig.AP_INVITE) {
			server = new ServerAcceptor();
			int port = server.open();
			if (port < 0) {
				taskResult.setErrorCode(DmErrorCode.ERROR_SERVER_NOT_STARTED);
				if (DmZapyaSDK.debugMode) {
                    DebugLog.logDebug("StartHotspotTask", "group started, " + taskResult);
                }
				// The early exit leaves the error in taskResult, so run stops the server and
				// restores Wi-Fi.
				return true;
			}

			if (config.getApMode() == ExtendConfig.AP_EXCHANGE) {
				// Exchange mode encodes the name without the plainName flag.
				netName = HotspotNameCodec.encodeName(port, ssid);
			} else {
				netName = HotspotNameCodec.encodeName(port, ssid, plainName);
			}
		} else {
			// Invite mode uses the configured extra as the name and opens no server, so server
			// stays null.
			netName = config.getExtra();
		}

		int error = DmErrorCode.ERROR_HOTSPOT_FAILED;

		WifiConfiguration apConfig = WifiUtils.createApConfig(netName, passphrase, use5G);

		if (config.isManualMode()) {
			if (!cancelled) {
				WifiUtils.setApConfiguration(apConfig);
				manualListener.onSignal(manualSignal);

				while (!cancelled) {
					// A true return from awaitSignal ends the wait as a failure. Otherwise the AP
					// state is checked, and the loop waits again until the AP is enabled or the
					// task is cancelled.
					if (manualSignal.awaitSignal()) {
						error = DmErrorCode.ERROR_HOTSPOT_FAILED;
						break;
					}
					if (WifiUtils.isApEnabled()) {
						error = 0;
						break;
					}
				}
			}
		} else {
			try {
				int retries = 0;
				// 30 polls at 500 ms give the hotspot about 15 seconds to come up.
				while (retries < 30)
				{
					if (cancelled)
					{
						error = DmErrorCode.ERROR_HOTSPOT_FAILED;
						break;
					}
					// After the receiver reports a 5 GHz failure, the config is rebuilt for 2.4
					// GHz and the hotspot is started again. The flag is then cleared so this
					// happens only once per report.
					if (fiveGhzFailed && use5G)
					{
						use5G = false;
						apConfig = WifiUtils.createApConfig(netName, passphrase, use5G);
						applyWifiConfig(apConfig);
						fiveGhzFailed = false;
					}
					if (DmZapyaSDK.debugMode) {
                        DebugLog.logDebug("StartHotspotTask", "wifi ap state: " + WifiUtils.getApState());
                        DebugLog.logDebug("StartHotspotTask", "wif state:" + WifiUtils.getWifiState());
                    }

					if (WifiUtils.isApEnabled())
					{
						error = 0;
						break;
					}
					else
					{
						// Wi-Fi must be off before the hotspot starts. Once it is off, the start
						// is re-issued on retries 0, 4, 8 and so on, about every 2 seconds, unless
						// the AP is already enabling or enabled.
						if (WifiUtils.getWifiState() != WifiManager.WIFI_STATE_DISABLED)
							disableWifi();
						else if (retries % 4 == 0)
						{
							if (!WifiUtils.isApEnabling())
							{
								if (!WifiUtils.isApEnabled())
								{
									applyWifiConfig(apConfig);
								}
							}
						}
					}

					try
					{
						Thread.sleep(500L);
						// retries advances only after a completed sleep.
						++retries;
					}
					catch (Exception e)
					{
					}
				}
			} catch (Exception e) {
				if (DmZapyaSDK.debugMode) {
                    DebugLog.logDebug("StartHotspotTask", "catch a exception : " + e);
                }
				error = DmErrorCode.ERROR_HOTSPOT_EXCEPTION;
			}
		}

		if (error != 0) {
			// A cancelled start records error code 0 instead of the hotspot error.
			if (cancelled) {
				taskResult.setErrorCode(0);
			} else {
				taskResult.setErrorCode(error);
			}
		} else {
			// On success the network name and passphrase are published as p2p_network for the next
			// step.
			DmHostInfo hostInfo = new DmHostInfo(false, null);
			hostInfo.mSSID = netName;
			hostInfo.mPassphrase = passphrase;
			taskResult.putExtra("p2p_network", hostInfo);
		}

		if (DmZapyaSDK.debugMode)
			DebugLog.logDebug("StartHotspotTask", "group started, " + taskResult);

		return false;
	}

	private void restoreWifiState()
	{
		try
		{
			// Stopping the AP may throw; the error is ignored so Wi-Fi is still turned back on.
			WifiUtils.disableApAndWait();
		}
		catch (Exception e)
		{
		}
		if (restoreInfo != null)
		{
			WifiUtils.applyHotspotConfig(restoreInfo);
		}
		WifiUtils.enableWifi();
		// Reconnects to the SSID that was current when run began.
		WifiUtils.reconnectToNetwork(lastSsid);
	}

	public StartHotspotTask setRestoreInfo(HotspotSettings snapshot)
	{
		// Returns this so the call can be chained; it only has an effect if made before run
		// reaches the failure path.
		restoreInfo = snapshot;
		return this;
	}

	@Override
	public void cancel()
	{
		cancelled = true;
		// Signalling wakes the manual-mode wait in startGroup, which then sees the cancelled flag.
		if (manualSignal != null) manualSignal.signal();
	}

	public void disableWifi()
	{
		// Does nothing while the AP is enabling. In an unknown Wi-Fi state it pauses 300 ms before
		// disabling.
		if (WifiUtils.getApState() != WifiUtils.apStateEnabling)
		{
			if (WifiUtils.getWifiState() == WifiManager.WIFI_STATE_UNKNOWN)
			{
				try
				{
					Thread.sleep(300L);
				}
				catch (InterruptedException e)
				{
				}
			}
			WifiUtils.disableWifi();
		}
	}

	@Override
	public DmConnectionState getState()
	{
		if (taskResult.isSuccess()) return DmConnectionState.STATE_WIFI_START;
		return DmConnectionState.STATE_IDLE;
	}

	@Override
	public String getName()
	{
		return "StartHotspotTask";
	}

	@Override
	public void run()
	{
		if (cancelled)
		{
			taskResult.setErrorCode(0);
			return;
		}
		lastSsid = WifiUtils.getCurrentSsid();
		// Registered before startGroup so that 5 GHz failures and enabled events during the start
		// reach the receiver.
		DmZapyaSDK.getContext().registerReceiver(apStateReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
		startGroup();

		try {
			// The receiver may already have unregistered itself after a 5 GHz failure, and a
			// second unregister throws, so the exception is ignored.
			DmZapyaSDK.getContext().unregisterReceiver(apStateReceiver);
		} catch (Exception ignored) {
		}


		if (!taskResult.isSuccess())
		{
			if (server != null) server.stop();
			restoreWifiState();
			// result records the outcome before onReset is called.
			if (manualSignal != null) {
				manualSignal.result = false;
				manualListener.onReset(manualSignal);
			}
		}
		else
		{
			// In invite mode there is no server, so only the previous SSID is published.
			if (server != null) taskResult.putExtra("server", server);
			taskResult.putExtra("last_id", lastSsid);
			if (manualSignal != null) {
				manualSignal.result = true;
				manualListener.onReset(manualSignal);
			}
		}
	}
}
