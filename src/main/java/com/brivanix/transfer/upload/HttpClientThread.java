/*
 * Wraps one accepted socket in an HttpConnection and, once start is called, handles it on its own
 * thread with the local flag chosen by the daemon.
 */
package com.brivanix.transfer.upload;

import android.content.Context;

import java.net.Socket;

class HttpClientThread implements Runnable {
	final UploadManager owner;
	private HttpConnection requestHandler;
	private Thread thread;
	private boolean local;

	public HttpClientThread(UploadManager owner, Context context, Socket socket,
			boolean local) {
		this.owner = owner;
		requestHandler = new HttpConnection(socket, context, owner);
		this.local = local;

		thread = new Thread(this, "DmHttpThread");
	}

	public void start() {
		thread.start();
	}

	@Override
	public void run() {
		requestHandler.handle(local);
	}
}
