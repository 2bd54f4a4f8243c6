/*
 * Opens a ServerAcceptor for a LAN peer whose address comes from DmWlanUser. A negative port from
 * open counts as failure: the server is stopped and ERROR_SERVER_NOT_STARTED is recorded. cancel
 * only matters before run starts, since run checks the flag once at the beginning.
 */
package com.brivanix.sdk.task;

import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.api.DmErrorCode;
import com.brivanix.sdk.api.DmWlanUser;
import com.brivanix.sdk.broadcast.WifiUtils;
import com.brivanix.sdk.connection.ServerAcceptor;

public class StartWlanTask extends BaseTask implements Task
{
	private String peerIp;

	private boolean cancelled;

	private ServerAcceptor server;

	public StartWlanTask(DmWlanUser peer)
	{
		peerIp = peer.ip;
	}

	@Override
	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public DmConnectionState getState()
	{
		if (taskResult.isSuccess()) return DmConnectionState.STATE_WLAN_START;
		return DmConnectionState.STATE_IDLE;
	}

	@Override
	public String getName()
	{
		return "StartWlanTask";
	}

	@Override
	public void run()
	{
		// Cancelled before starting: records error code 0 and opens no server.
		if (cancelled)
		{
			taskResult.setErrorCode(0);
			return;
		}
		server = new ServerAcceptor();
		int port = server.open();
		if (port < 0)
		{
			server.stop();
			taskResult.setErrorCode(DmErrorCode.ERROR_SERVER_NOT_STARTED);
		}
		else
		{
			// The server, local IP and peer IP go to the next step through the task result.
			taskResult.setSuccess();
			taskResult.putExtra("server", server);
			taskResult.putExtra("local_ip", WifiUtils.getWifiIpAddress());
			taskResult.putExtra("peer_ip", peerIp);
		}
	}
}
