/*
 * Supplies PreStopTask's delay in milliseconds and the action it runs after the delay.
 */
package com.brivanix.sdk.task;

public interface PreStopCallback
{
	public int getWaitMillis();
	public void onStop();
}
