package com.brivanix.sdk.task;

import android.text.TextUtils;

import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.broadcast.WifiUtils;

/**
 * After a delay of up to one second, turns Wi-Fi back on and reconnects to the named network.
 */
public class LeaveHotspotTask extends BaseTask implements Task
{
	String networkName;

	String passphrase;

	private boolean cancelled;

	private Object lock;

	public LeaveHotspotTask(String networkName, String passphrase, String defaultPassphrase)
	{
		this.networkName = networkName;
		this.lock = new Object();
		// An empty passphrase falls back to defaultPassphrase.
		if (TextUtils.isEmpty(passphrase))
		{
			this.passphrase = defaultPassphrase;
		}
		else
		{
			this.passphrase = passphrase;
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
		// Acts as a fixed pause of up to one second before reconnecting.
		synchronized (lock)
		{
			if (cancelled) return;
			try
			{
				lock.wait(1000L);
			}
			catch (Exception e)
			{
			}
		}
		WifiUtils.enableWifi();
		WifiUtils.connectSavedNetwork(networkName, passphrase);
	}
}
