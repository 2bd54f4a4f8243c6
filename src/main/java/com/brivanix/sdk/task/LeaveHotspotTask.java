/*
 * Reports success right away, waits up to one second on a private lock, and then turns Wi-Fi on.
 * It then asks WifiUtils to reconnect to a saved network, given the hotspot name and savedSsid, or
 * defaultSsid when savedSsid is empty.
 */
package com.brivanix.sdk.task;

import android.text.TextUtils;

import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.broadcast.WifiUtils;

public class LeaveHotspotTask extends BaseTask implements Task
{
	String networkName;

	String savedSsid;

	private boolean cancelled;

	private Object lock;

	public LeaveHotspotTask(String networkName, String savedSsid, String defaultSsid)
	{
		this.networkName = networkName;
		this.lock = new Object();
		// An empty savedSsid falls back to defaultSsid.
		if (TextUtils.isEmpty(savedSsid))
		{
			this.savedSsid = defaultSsid;
		}
		else
		{
			this.savedSsid = savedSsid;
		}
	}

	@Override
	public void cancel()
	{
	}

	@Override
	public DmConnectionState getState()
	{
		return DmConnectionState.STATE_IDLE;
	}

	@Override
	public String getName()
	{
		return "LeaveHotspotTask";
	}

	@Override
	public void run()
	{
		taskResult.setSuccess();
		synchronized (lock)
		{
			if (cancelled) return;
			try
			{
				// Nothing in this class notifies the lock, so this acts as a one-second delay.
				lock.wait(1000L);
			}
			catch (Exception e)
			{
			}
		}
		WifiUtils.enableWifi();
		WifiUtils.connectSavedNetwork(networkName, savedSsid);
	}
}
