/*
 * Joins the Wi-Fi network in WifiJoinData, using DHCP or a random static address, and then polls
 * the supplicant state once a second to judge the outcome. run enables Wi-Fi and adds the network
 * through joinNetwork. It then calls waitForConnection again while the device lands on some other
 * network, and once more after a timeout unless the p2p band check rules that out. The outcome
 * code becomes an error code in taskResult. On failure the previous SSID is reconnected; on
 * success the network name, info and previous SSID go out as extras. cancel only sets a flag that
 * the loops read.
 */
package com.brivanix.sdk.task;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.api.DmErrorCode;
import com.brivanix.sdk.api.DmHostInfo;
import com.brivanix.sdk.api.DmNetworkInfo;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.sdk.broadcast.WifiUtils;

import java.util.Random;

public class JoinHotspotTask extends BaseTask implements Task
{
	private String passphrase;

	/**
	 * Static, so it is shared by every instance: two consecutive generated addresses never end in
	 * the same octet, even across tasks.
	 */
	private static int lastHostOctet;

	private boolean cancelled;

	/**
	 * With the one-second sleep per pass, one waitForConnection call lasts about 50 seconds at
	 * most.
	 */
	private final int maxRetries = 50;

	private boolean useStaticIp;

	private DmNetworkInfo networkInfo;

	/**
	 * The SSID in use before joining; the failure path reconnects to it.
	 */
	private String lastSsid;

	private String networkName;

	public JoinHotspotTask(WifiJoinData wifiJoinData)
	{
		this.networkInfo = wifiJoinData.networkInfo;
		passphrase = wifiJoinData.password;
		useStaticIp = wifiJoinData.useStaticIp;
	}

	private String generateStaticIp(String subnet)
	{
		Random random = new Random();
		int hostOctet;
		while (true)
		{
			hostOctet = random.nextInt(230) + 10;
			if (hostOctet != lastHostOctet) break;
		}
		lastHostOctet = hostOctet;
		return "192.168." + subnet + "." + lastHostOctet;
	}

	private void joinNetwork(DmNetworkInfo info, String pass)
	{
		// networkName is stored here because waitForConnection and the failure path in run both
		// use it, including when the network is re-added.
		networkName = info.getNetworkName();
		String password = pass;
		String staticIp = null;
		if (!useStaticIp)
		{
			// The default password replaces the given one only when the given one is empty and the
			// network allows an automatic password.
			if (TextUtils.isEmpty(password) && info.getAutoPassword())
				password = info.getDefaultPassword();
			WifiUtils.connectNetworkBySecurity(info.getCapabilities(), info.getNetworkName(), info.getNetworkId(), password, null);
		}
		else
		{
			// Without a subnet, staticIp stays null, so the static branch connects just as the
			// DHCP branch does.
			if (!TextUtils.isEmpty(info.getSubnet()))
			{
				staticIp = generateStaticIp(info.getSubnet());
				if (DmZapyaSDK.debugMode) {
                    DebugLog.logDebug("JoinHotspotTask", "static ip = " + staticIp);
                }
			}
			if (TextUtils.isEmpty(password) && info.getAutoPassword())
			{
				password = info.getDefaultPassword();
				if (DmZapyaSDK.debugMode) {
                    DebugLog.logDebug("JoinHotspotTask", "passphrase = <default>");
                }
			}
			WifiUtils.connectNetworkBySecurity(info.getCapabilities(), info.getNetworkName(), info.getNetworkId(), password, staticIp);
		}
	}

	private boolean isP2pBandUnsupported()
	{
		// True only for a p2p network whose band is not 2.4 GHz, when the device's band support
		// equals bandTwoGhz. run uses it both to skip the extra wait and to choose
		// ERROR_BAND_NOT_SUPPORT.
		return networkInfo.isP2p() && networkInfo.getP2pBandType() != DmHostInfo.BAND_2G && WifiUtils.getBandSupport() == WifiUtils.bandTwoGhz;
	}

	// 0 = joined, 1 = timed out, 2 = stuck in handshake, 3 = joined another network
	private int waitForConnection()
	{
		// retries counts only completed one-second sleeps. The scanning and associating counters
		// track runs of polls, while handshakeCount accumulates across the whole call.
		int retries = 0;
		int scanningCount = 0;
		int associatingCount = 0;
		int handshakeCount = 0;
		// Starting from COMPLETED means the first SCANNING or ASSOCIATING poll is not counted as a
		// repeat.
		SupplicantState lastState = SupplicantState.COMPLETED;
		SupplicantState currentState;
		WifiInfo connInfo;
		WifiUtils.resetFrequencyBand();
		WifiUtils.connectToSsid(networkName);
		while (retries < maxRetries && !cancelled)
		{
			try
			{
				Thread.sleep(1000L);
				++retries;
			}
			catch (Exception e)
			{
			}
			// When no connection info is returned, the previous state is carried over, so the
			// counters and lastState stay unchanged for this pass.
			currentState = lastState;
			connInfo = WifiUtils.getConnectionInfo();
			if (connInfo != null)
			{
				currentState = connInfo.getSupplicantState();
				if (DmZapyaSDK.debugMode) {
                    DebugLog.logDebug("JoinHotspotTask", "SupplicantState :" + currentState);
                }
				// Any state but SCANNING resets the scan counter, and any state but ASSOCIATING the
				// associating counter, so each counts only its own unbroken run.
				if (SupplicantState.SCANNING != currentState) scanningCount = 0;
				if (SupplicantState.ASSOCIATING != currentState) associatingCount = 0;
				if (currentState == SupplicantState.COMPLETED)
				{
					if (DmZapyaSDK.debugMode) {
                        DebugLog.logDebug("JoinHotspotTask", "tar ssid " + networkName + " current ssid " + connInfo.getSSID());
                    }
					// Reaching COMPLETED on a different SSID returns 3, which run answers by
					// waiting again.
					return TextUtils.equals(networkName, WifiUtils.getSsid(connInfo)) ? 0 : 3;
				}
				if (currentState == SupplicantState.FOUR_WAY_HANDSHAKE)
				{
					if (TextUtils.equals(networkName, WifiUtils.getSsid(connInfo)))
					{
						// Handshake polls count only on the target SSID and need not be
						// consecutive. The sixth one ends the wait with 2.
						++handshakeCount;
						if (handshakeCount > 5)
						{
							return 2;
						}
					}
				}
				else if (currentState == SupplicantState.DISCONNECTED)
				{
					WifiUtils.connectToSsid(networkName);
				}
				else if (currentState == SupplicantState.SCANNING)
				{
					// A count rises only on a repeat, so a run of polls goes 0, 1, 2, 3, 4. From
					// the fifth SCANNING poll onward a scan is started on each poll, and the ninth
					// poll reconnects and resets the counter.
					if (lastState == SupplicantState.SCANNING)
						++scanningCount;
					if (scanningCount >= 8)
					{
                        if (DmZapyaSDK.debugMode) {
                            DebugLog.logDebug("JoinHotspotTask", "scanningCount >= scanningMax, connect again");
                        }
						WifiUtils.connectToSsid(networkName);
						scanningCount = 0;
					}
					else if (scanningCount >= 4)
						WifiUtils.startScan();
				}
				else if (currentState == SupplicantState.ASSOCIATING)
				{
					// The same repeat counting as scanning applies: the ninth consecutive
					// ASSOCIATING poll reconnects and resets the counter.
					if (lastState == SupplicantState.ASSOCIATING)
						++associatingCount;
					if (associatingCount >= 8)
					{
                        if (DmZapyaSDK.debugMode) {
                            DebugLog.logDebug("JoinHotspotTask", "associatingCount >= associatingMax, connect again");
                        }
						WifiUtils.connectToSsid(networkName);
						associatingCount = 0;
					}
				}
			}
			// This check runs even without connection info. If the saved network has disappeared,
			// it is added again with the original password and connected.
			if (WifiUtils.findNetworkId(networkName) == -1)
			{
                if (DmZapyaSDK.debugMode) {
                    DebugLog.logError("JoinHotspotTask", "network lost, add again :" + networkName);
                }
				joinNetwork(networkInfo, passphrase);
				WifiUtils.connectToSsid(networkName);
			}
			lastState = currentState;
		}
		// A timeout after any handshake on the target SSID is reported as a handshake failure (2),
		// not as a plain timeout (1).
		return handshakeCount > 0 ? 2 : 1;
	}

	@Override
	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public DmConnectionState getState()
	{
		// Success reports the joined state; any failure, including cancellation, reports idle.
		if (taskResult.isSuccess()) return DmConnectionState.STATE_WIFI_JOIN;
		return DmConnectionState.STATE_IDLE;
	}

	@Override
	public String getName()
	{
		return "JoinHotspotTask";
	}

	@Override
	public void run()
	{
		int result;
        if (DmZapyaSDK.debugMode) {
            DebugLog.logDebug("JoinHotspotTask", "join hotspot " + networkInfo.getDisplayName());
        }
		// A task cancelled before it starts records error code 0 and changes no Wi-Fi settings.
		if (cancelled)
		{
			taskResult.setErrorCode(0);
            if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug("JoinHotspotTask", "join hotspot cancel");
            }
		}
		else
		{
			// Success is assumed up front; only the setErrorCode branches below record a failure.
			taskResult.setSuccess();
			// Captured before Wi-Fi is touched, so the failure path can return to the earlier
			// network.
			lastSsid = WifiUtils.getCurrentSsid();
			WifiUtils.enableWifi();
			joinNetwork(networkInfo, passphrase);
			if (!cancelled)
			{
				int i = 0;
				result = waitForConnection();
				// Result 3 is retried up to 16 more times, so there are at most 17 waits before
				// the timeout retry below.
				while (result == 3 && i < 16)
				{
					++i;
					if (DmZapyaSDK.debugMode) {
                        DebugLog.logDebug("JoinHotspotTask", "joinAP = 3");
                    }
					result = waitForConnection();
				}
				// A timeout gets one more full wait, unless the band check says the network cannot
				// be reached.
				if (result == 1 && !isP2pBandUnsupported() && !cancelled)
				{
                    if (DmZapyaSDK.debugMode) {
                        DebugLog.logDebug("JoinHotspotTask", "joinAP = 1");
                    }
					result = waitForConnection();
				}
			}
			else result = 0;
            if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug("JoinHotspotTask", "joinAP = " + result);
            }
			// Cancellation is checked first, so it takes precedence over every result code.
			if (cancelled)
			{
				taskResult.setErrorCode(0);
			}
			else if (result == 1 && isP2pBandUnsupported())
			{
                if (DmZapyaSDK.debugMode) {
                    DebugLog.logDebug("JoinHotspotTask", "joinAP fail, error code = ERROR_BAND_NOT_SUPPORT");
                }
				taskResult.setErrorCode(DmErrorCode.ERROR_BAND_NOT_SUPPORT);
			}
			else if (result == 2)
			{
				taskResult.setErrorCode(DmErrorCode.ERROR_WPA_FAILURE);
			}
			else if (result != 0)
			{
				taskResult.setErrorCode(DmErrorCode.ERROR_WIFI_JOIN_FAILED);
			}
			if (!taskResult.isSuccess())
			{
				// Any failure, including cancellation, hands the target network and the earlier
				// SSID to connectSavedNetwork.
				WifiUtils.connectSavedNetwork(networkName, lastSsid);
			}
			else
			{
				taskResult.putExtra("network_id", networkName);
				taskResult.putExtra("network_inf", networkInfo);
				taskResult.putExtra("last_id", lastSsid);
			}
            if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug("JoinHotspotTask", "join result : " + taskResult);
            }
		}
	}
}
