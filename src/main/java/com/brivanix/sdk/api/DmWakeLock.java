/*
 * Declares a lock and unlock pair that callers use to bracket work.
 */
package com.brivanix.sdk.api;

public interface DmWakeLock {
	public void lock();

	public void unlock();
}
