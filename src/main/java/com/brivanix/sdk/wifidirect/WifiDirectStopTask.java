/*
 * Marks the result successful, waits on a private lock for up to one second while end is false,
 * then stops the Wi-Fi Direct helper. cancel does nothing, and the reported state is always idle.
 */
package com.brivanix.sdk.wifidirect;

import com.brivanix.sdk.api.DmConnectionState;
import com.brivanix.sdk.task.BaseTask;
import com.brivanix.sdk.task.Task;

public class WifiDirectStopTask extends BaseTask implements Task {
	private Object lock = new Object();
	private boolean end = false;
	protected WifiDirect helper;

	public WifiDirectStopTask(WifiDirect helper) {
		this.helper = helper;
	}

	@Override
	public void cancel() {
	}

	@Override
	public DmConnectionState getState() {
		return DmConnectionState.STATE_IDLE;
	}

	@Override
	public String getName() {
		return "WifiDirectStopTask";
	}

	@Override
	public void run() {
		taskResult.setSuccess();
		synchronized (lock) {
			if (!end) {
				try {
					lock.wait(1000);
				} catch (Exception e) {

				}
			}
		}

		helper.stop();
	}

}
