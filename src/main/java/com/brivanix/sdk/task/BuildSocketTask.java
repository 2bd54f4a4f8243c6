/*
 * Connects as a client to the host at address .1 of the local subnet, after the inherited
 * client-mode IP scan (mode 1) has found a local address. run calls super.run, then tries connect
 * up to three times with poll budgets of 10, 20 and 40 half-second polls, waiting about a second
 * between attempts. connect opens a non-blocking SocketChannel and polls finishConnect. On success
 * it switches the channel back to blocking, wraps it in a SocketConnection and puts it, with the
 * local IP, into taskResult. Failures set an error code, and unreachable-host errors also add a
 * restart_hs extra; the cancelled flag ends every loop early.
 */
package com.brivanix.sdk.task;

import com.brivanix.sdk.api.DmErrorCode;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.sdk.connection.SocketConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class BuildSocketTask extends IPScanTask {
	/**
	 * Attempt n polls at most POLL_COUNTS[n] times at 500 ms each, so the three attempts wait up
	 * to about 5, 10 and 20 seconds.
	 */
	private static final int[] POLL_COUNTS = { 10, 20, 40 };
	private SocketConnection clientSocket;
	private String hostAddress;
	private int pollCount;

	private int port;

	public BuildSocketTask(WifiJoinData data) {
		super(1);
		port = data.networkInfo.getPort();
		if (port == 0) {
			// A port of 0 from the network info falls back to this default.
			port = 31637;
		}
	}

	/**
	 * Writes a file to the debug log line by line between start and end marker lines; read errors
	 * are swallowed, so the end marker is still logged.
	 */
	private void dumpFile(String fileName) {
		DebugLog.logDebug("BuildSocketTask", "++++++++" + fileName);
		File file = new File(fileName);
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			while (true) {
				String line = br.readLine();
				if (line == null) {
					break;
				}
				DebugLog.logDebug("BuildSocketTask", line);
			}
			br.close();
		} catch (IOException e) {
		}

		DebugLog.logDebug("BuildSocketTask", "--------" + fileName);
	}

	private void connect() {
		SocketChannel socket = null;
		int countdown = pollCount;
		// Clears the success or error left by the IP scan or an earlier attempt, because run
		// reuses the same taskResult for every attempt.
		taskResult.setErrorCode(0);

		try {
			socket = SocketChannel.open();
			socket.configureBlocking(false);
			socket.connect(new InetSocketAddress(hostAddress, port));
			while (true) {

				// Cancellation is checked before each poll, and a cancelled attempt leaves the
				// error code at 0.
				if (countdown <= 0 || cancelled) {
					break;
				}

				// finishConnect returns true once the connection completes; until then each pass
				// sleeps 500 ms, so a pollCount of 10 gives up after about 5 seconds.
				if (socket.finishConnect()) {
					break;
				} else {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {

					}
				}
				countdown--;
			}

			// If polling ran out, isConnected is false and the else branch reports
			// ERROR_SOCKET_BROKEN.
			if (!cancelled && socket.isConnected()) {
				socket.configureBlocking(true);
				clientSocket = new SocketConnection();
				clientSocket.attach(socket, port);
				taskResult.setSuccess();
				taskResult.putExtra("client", clientSocket);
				taskResult.putExtra("local_ip", this.localIp);
			} else if (!cancelled) {
				// The poll count ran out without a connection.
				taskResult.setErrorCode(DmErrorCode.ERROR_SOCKET_BROKEN);
			}
		} catch (IOException e) {
			// String.valueOf turns a null message into the text "null", so the contains checks
			// below cannot throw.
			String message = String.valueOf(e.getMessage());

			if (message.contains("EHOSTUNREACH")
					|| message.contains("No route to host")
					|| message.contains("ENETUNREACH")
					|| message.contains("Network is unreachable")) {
				taskResult.setErrorCode(DmErrorCode.ERROR_HOST_UNREACH);
				// restart_hs holds a bare Object, so only its presence in the result carries
				// meaning.
				taskResult.putExtra("restart_hs", new Object());
				if (DmZapyaSDK.debugMode) {
					dumpFile("/proc/net/arp");
					dumpFile("/proc/net/route");
				}
			} else {
				taskResult.setErrorCode(DmErrorCode.ERROR_SOCKET_BROKEN);
			}

			if (DmZapyaSDK.debugMode) {
				DebugLog.logDebug("BuildSocketTask", "connect exception : "
						+ e);
			}
		}

		// On any failure, cancellation included, both the raw channel and any wrapper are closed,
		// so the next attempt opens a fresh channel.
		if (!taskResult.isSuccess()) {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {

				}
			}
			if (clientSocket != null) {
				clientSocket.close();
				clientSocket = null;
			}
		}
	}

	/**
	 * Waits two 500 ms steps, about one second, and returns early once cancelled.
	 */
	private void waitBeforeRetry() {
		int countdown = 2;
		while (true) {
			if (this.cancelled || countdown <= 0) {
				break;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}

			countdown--;
		}
	}

	@Override
	public String getName() {
		return "BuildSocketTask";
	}

	@Override
	public void run() {
		// super.run runs the client IP scan; it marks taskResult successful and sets localIp only
		// when a non-zero Wi-Fi address appears, so a failed scan skips everything below.
		super.run();

		int attempt = 0;
		if (taskResult.isSuccess()) {
			// the host is at .1 of the local subnet
			String localAddress = this.getLocalIp();
			String[] addressComponents = localAddress.split("\\.");
			hostAddress = addressComponents[0] + "." + addressComponents[1]
					+ "." + addressComponents[2] + ".1";
			if (DmZapyaSDK.debugMode) {
				DebugLog.logDebug("BuildSocketTask", "start, address = "
						+ hostAddress + " port = " + port);
			}

			while (!cancelled) {

				// attempt indexes POLL_COUNTS; the return below fires once attempt reaches 3, so
				// the index never exceeds 2.
				pollCount = POLL_COUNTS[attempt];
				connect();
				attempt++;
				if (taskResult.isSuccess() || cancelled
						|| attempt >= POLL_COUNTS.length) {
					if (DmZapyaSDK.debugMode) {
						DebugLog.logDebug("BuildSocketTask", "connect to host done "
								+ this.taskResult);
					}
					return;
				}
				if (DmZapyaSDK.debugMode) {
					DebugLog
							.logDebug("BuildSocketTask", "connect fail, do again");
				}
				waitBeforeRetry();
			}

			// Reached only when cancelled between attempts; the error code is cleared so that
			// cancellation is not reported as a failure.
			taskResult.setErrorCode(0);
			if (DmZapyaSDK.debugMode) {
				DebugLog.logDebug("BuildSocketTask", "join wifi cancel");
			}
		}
	}
}
