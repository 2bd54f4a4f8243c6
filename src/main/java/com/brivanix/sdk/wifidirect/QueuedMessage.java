/*
 * Queue entry: a code, an int and an object payload, and a due time where 0 means at once.
 */
package com.brivanix.sdk.wifidirect;

public class QueuedMessage {
	public int what;

	public Object obj;

	public int arg1;

	long time;
}
