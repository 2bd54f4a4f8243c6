/*
 * Restores Wi-Fi from a HotspotSettings snapshot. It stops any running or starting hotspot and
 * applies the saved hotspot config. Depending on wifiEnabled, it then either enables Wi-Fi and
 * reconnects to the saved SSID or disables Wi-Fi. It always reports success, and a null snapshot
 * changes nothing.
 */
package com.brivanix.sdk.task;

import android.text.TextUtils;

import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.broadcast.WifiUtils;

public class RestoreTask extends BaseTask implements Task
{
	private HotspotSettings restoreInfo;

	public RestoreTask(HotspotSettings snapshot)
	{
		this.restoreInfo = snapshot;
	}

	@Override
	public void cancel()
	{

	}

	@Override
	public DmConnectionState getState()
	{
		return DmConnectionState.STATE_INIT;
	}

	@Override
	public String getName()
	{
		return "RestoreTask";
	}

	@Override
	public void run()
	{
		taskResult.setSuccess();
		if (restoreInfo != null)
		{
			if (WifiUtils.isApEnabled() || WifiUtils.isApEnabling())
			{
				try
				{
					// A failure while stopping the hotspot is ignored, so the saved config and
					// Wi-Fi state are still applied.
					WifiUtils.disableApAndWait();
				}
				catch (Exception e)
				{
				}
			}
			WifiUtils.applyHotspotConfig(restoreInfo);
			if (restoreInfo.wifiEnabled)
			{
				WifiUtils.enableWifi();
				if (!TextUtils.isEmpty(restoreInfo.ssid))
				{
					WifiUtils.reconnectToNetwork(restoreInfo.ssid);
				}
			}
			else
			{
				WifiUtils.disableWifi();
			}
		}
	}
}
