/*
 * Opens a TCP connection to a peer at a given host and port. Each attempt starts a non-blocking
 * connect and polls it every 500 ms. run makes at most three attempts with growing poll budgets
 * and a one-second pause between them. On success the channel is wrapped in a SocketConnection,
 * and the client and local Wi-Fi IP are put in taskResult; on failure the channel and any client
 * are closed.
 */
package com.brivanix.sdk.task;

import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.api.DmErrorCode;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.sdk.broadcast.WifiUtils;
import com.brivanix.sdk.connection.SocketConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class JoinWlanTask extends BaseTask implements Task
{
	private String host;

	private int port;

	private boolean cancelled;

	private SocketConnection client;

	public JoinWlanTask(String peerIp, int peerPort)
	{
		this.host = peerIp;
		this.port = peerPort;
		// A zero port means the fixed default port is used.
		if (this.port == 0) this.port = 0x7B95;
	}

	/**
	 * At 500 ms per poll, the three attempts allow about 5, 10 and 20 seconds to connect.
	 */
	private static final int[] POLL_COUNTS = {10, 20, 40};
	private int pollCount;

	private void connect()
	{
		taskResult.setErrorCode(0);
		int round = pollCount;
		SocketChannel channel = null;
		try
		{
			channel = SocketChannel.open();
			channel.configureBlocking(false);
			channel.connect(new InetSocketAddress(host, port));
			// The loop ends when the connect finishes, the poll budget is used up, or the task is
			// cancelled. With a budget of 0 it never polls.
			while (round > 0 && !cancelled && !channel.finishConnect())
			{
				--round;
				try
				{
					Thread.sleep(500L);
				}
				catch (InterruptedException e)
				{
				}
			}
			if (!cancelled && channel.isConnected())
			{
				// Blocking mode is restored before the channel is handed to SocketConnection.
				channel.configureBlocking(true);
				client = new SocketConnection();
				client.attach(channel, port);
				taskResult.setSuccess();
				taskResult.putExtra("client", client);
				taskResult.putExtra("local_ip", WifiUtils.getWifiIpAddress());
			}
		}
		catch (IOException e)
		{
			DebugLog.logError("JoinWlanTask", " join wlan " + e);
			// An IOException from open, connect or finishConnect is recorded as
			// ERROR_SOCKET_BROKEN, and the cleanup below still runs.
			taskResult.setErrorCode(DmErrorCode.ERROR_SOCKET_BROKEN);
		}
		// A timed-out or cancelled attempt also lands here, so its half-open channel is closed
		// before the next attempt.
		if (!taskResult.isSuccess())
		{
			if (channel != null)
			{
				try
				{
					channel.close();
				}
				catch (IOException e)
				{
					
				}
			}
			if (client != null)
			{
				client.close();
				client = null;
			}
		}
	}

	private void pauseBeforeRetry()
	{
		int timeout = 2;
		// Two 500 ms sleeps make a one-second pause, checked for cancellation between them.
		while (!cancelled && timeout > 0)
		{
			try
			{
				Thread.sleep(500L);
			}
			catch (InterruptedException e)
			{
			}
			--timeout;
		}
	}

	@Override
	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public DmConnectionState getState()
	{
		if (taskResult.isSuccess()) return DmConnectionState.STATE_WLAN_JOIN;
		return DmConnectionState.STATE_IDLE;
	}

	@Override
	public String getName()
	{
		return "JoinWlanTask";
	}

	@Override
	public void run()
	{
		if (DmZapyaSDK.debugMode) {
            DebugLog.logDebug("JoinWlanTask", "join wlan " + host);
        }
		int attempt = 0;
		while (!cancelled)
		{
			pollCount = POLL_COUNTS[attempt];
			connect();
			++attempt;
			// attempt has already been incremented, so after the third connect the task returns
			// with whatever that attempt recorded.
			if (taskResult.isSuccess() || cancelled || attempt >= 3)
			{
                if (DmZapyaSDK.debugMode) {
                    DebugLog.logDebug("JoinWlanTask", "join wlan done " + taskResult);
                }
				return;
			}
			else if (DmZapyaSDK.debugMode) {
                DebugLog.logDebug("JoinWlanTask", "wait for next");
            }
			pauseBeforeRetry();
		}
		// Reached only when the loop exits on cancellation.
		taskResult.setErrorCode(0);
        if (DmZapyaSDK.debugMode) {
            DebugLog.logDebug("JoinWlanTask", "join wlan cancel");
        }
	}
}
