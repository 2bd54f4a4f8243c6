/*
 * Runs on the looper given at construction and turns the single message code into a call to
 * dispatchPending; any other code gets the default Handler behaviour.
 */
package com.brivanix.sdk.broadcast;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class DispatchHandler extends Handler {
	final BroadcastDispatcher broadcaster;

	DispatchHandler(BroadcastDispatcher broadcaster, Looper looper) {
		super(looper);
		this.broadcaster = broadcaster;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case MSG_EXEC_PENDING_BROADCASTS:
			broadcaster.dispatchPending();
			break;
		default:
			super.handleMessage(message);
		}
	}

	static final int MSG_EXEC_PENDING_BROADCASTS = 1;
}
