/*
 * Runs a TCP accept loop on its own thread and hands each accepted connection to a new
 * HttpClientThread. run binds the default port first and falls back to a port the system chooses,
 * publishing the result to DmTransferManager and DmZapyaSDK. After more than 10 accept errors that
 * are not timeouts, it closes the socket and rebinds the same way. stop clears running, interrupts
 * the thread and closes the socket, so a blocked accept fails and the loop ends at its next check.
 */
package com.brivanix.transfer.upload;

import android.content.Context;
import android.os.Looper;

import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.connection.PortConfig;
import com.brivanix.transfer.api.DmTransferManager;
import com.brivanix.transfer.io.DownloadUtils;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class FileHostingDaemon implements Runnable {
	final UploadManager owner;
	private Thread thread;
	private ServerSocket serverSocket;
	private Context context;
	boolean running;

	public FileHostingDaemon(UploadManager owner, Context context) {
		this.owner = owner;
		this.thread = null;
		this.serverSocket = null;
		this.context = null;
		running = true;

		this.context = context;
	}

	private boolean bindServerSocket() {
		try {
			serverSocket = new ServerSocket();
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress("0.0.0.0",
					PortConfig.getDefaultPort()));
			// A 5-second accept timeout makes accept return regularly, so the loop can recheck
			// running and the interrupt flag.
			serverSocket.setSoTimeout(5000);
			return true;
		} catch (UnknownHostException e) {
			DebugLog.logWarn("DmFileHostingService", "deamon server socket can't create");
		} catch (BindException e) {
			DebugLog.logError("DmFileHostingService",
					"BindException initializing server", e);
		} catch (Exception e) {
			DebugLog.logError("DmFileHostingService",
					"IOException initializing server", e);
		}
		// the unbound socket is closed, so a failed fallback leaves none
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
			serverSocket = null;
		}
		return false;
	}

	/**
	 * Binds port 0 so the system picks a free port, with a backlog of 1024. Returns that port, or
	 * 0 when no socket was created.
	 */
	private int bindEphemeralSocket() {
		try {
			InetAddress anyAddress = InetAddress
					.getByAddress(new byte[] { 0, 0, 0, 0 });
			serverSocket = new ServerSocket(0, 1024, anyAddress);
		} catch (UnknownHostException e) {
			DebugLog.logDebug("DmFileHostingService", e.getMessage());
		} catch (IOException e) {
			DebugLog.logDebug("DmFileHostingService", e.getMessage());
		}
		return serverSocket != null ? serverSocket.getLocalPort() : 0;
	}

	public void start() {
		thread = new Thread(this, "DmFileHostingDaemon");
		thread.start();
	}

	public void stop() {
		running = false;
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
		if (serverSocket != null) {
			try {
				serverSocket.close();
				serverSocket = null;
			} catch (IOException e) {
				DebugLog.logDebug("DmFileHostingService", e.getMessage());
			}
		}
	}

	@Override
	public void run() {
		Looper.prepare();
		int recovery = 0;
		// Port 0 is published when the default port is bound. Otherwise the ephemeral port is
		// published, which is itself 0 if that bind failed too; in that case the null check below
		// ends the loop.
		if (!bindServerSocket()) {
			// fall back to an ephemeral port
			int port = bindEphemeralSocket();
			DmTransferManager.setHttpPort(port);
			DmZapyaSDK.setHttpPort(port);
		}else{
			DmZapyaSDK.setHttpPort(0);
			DmTransferManager.setHttpPort(0);
		}
		while (running && !Thread.interrupted()) {
			try {

				if (serverSocket == null || serverSocket.isClosed()) {
					DebugLog.logError("DmFileHostingService",
							"local host server socket can't be created");
					break;
				}
				Socket socket = serverSocket.accept();
				if (socket != null) {
					try {
						socket.setSoTimeout(30000);
						socket.setTcpNoDelay(true);
					} catch (Exception e) {
					}

					// local is true when the peer's IP address matches a known user.
					boolean local = DownloadUtils.findUserByIp(socket
							.getInetAddress().getHostAddress()) != null;
					new HttpClientThread(owner, context, socket, local).start();
				}
			} catch (SocketTimeoutException e) {
				// Do nothing
			} catch (Exception e) {
				if (DmZapyaSDK.debugMode)
					DebugLog.logError("DmFileHostingService",
							"Error connecting to client", e);
				// recovery counts errors since the last rebind, and successful accepts do not
				// reset it, so the 11th such error triggers the rebind.
				recovery++;
				if (recovery > 10) {
					try {
						serverSocket.close();
					} catch (Exception ex) {
					}
					serverSocket = null;
					if (!bindServerSocket()) {
						int port = bindEphemeralSocket();
						DmTransferManager.setHttpPort(port);
						DmZapyaSDK.setHttpPort(port);
					}else{
						DmTransferManager.setHttpPort(0);
						DmZapyaSDK.setHttpPort(0);
					}
					recovery = 0;
				}
			}
		}
		DebugLog.logDebug("DmFileHostingService", "Proxy interrupted. Shutting down.");
	}
}
