/*
 * Marks success, waits for the callback's delay on a private lock, and then calls onStop. The
 * delay is 1000 ms without a callback.
 */
package com.brivanix.sdk.task;

public class PreStopTask extends BaseTask
{
	private boolean cancelled;

	private PreStopCallback callback;

	private int waitMillis = 1000;

	private Object lock = new Object();

    public PreStopTask(PreStopCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void cancel()
	{
	}

	@Override
	public String getName()
	{
		return "PreStopTask";
	}

	@Override
	public void run()
	{
		taskResult.setSuccess();
		if (callback != null) waitMillis = callback.getWaitMillis();
		synchronized (lock)
		{
			// A zero delay skips the wait, because Object.wait(0) would block until notified.
			if (!cancelled && waitMillis != 0)
			{
				try
				{
					lock.wait(waitMillis);
				}
				catch (Exception e)
				{
				}
			}
		}
		if (callback != null) callback.onStop();
	}
}
