/*
 * Lock-guarded list of QueuedMessage items that the join task's run loop drains through next()
 * while its listeners post codes. A time of 0 means the message is due at once, and any other time
 * is an elapsedRealtime deadline. Each enqueue notifies the lock, so a blocked next() scans again.
 */
package com.brivanix.sdk.wifidirect;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MessageQueue {
	private Object lock = new Object();
	private List<QueuedMessage> messages = new LinkedList<QueuedMessage>();

	public MessageQueue() {
	}

	/**
	 * Scans in insertion order and returns the first due message, not the earliest deadline. If
	 * none is due, it waits for the nearest deadline, so deadlines 300 ms and 1000 ms ahead give
	 * wait(300). On an empty list it waits until notified. Interrupts are ignored and the scan
	 * repeats.
	 */
	public QueuedMessage next() {
		while (true) {
			QueuedMessage m = null;
			synchronized (lock) {
				long wait = Long.MAX_VALUE;
				long now = SystemClock.elapsedRealtime();
				for (Iterator<QueuedMessage> it = messages.iterator(); it.hasNext(); ) {
					QueuedMessage cur = it.next();
					if (cur.time == 0 || cur.time <= now) {
						m = cur;
						it.remove();
						break;
					}
					if (cur.time - now < wait) {
						wait = cur.time - now;
					}
				}
				if (m == null && wait >= 0) {
					try {
						lock.wait(wait);
					} catch (InterruptedException e) {

					}
				}
			}
			if (m != null) {
				return m;
			}
		}
	}

	public void enqueueWhat(int what) {
		enqueueMessage(what, 0, null);
	}

	public void enqueueWhatArg(int what, int arg) {
		enqueueMessage(what, arg, null);
	}

	public void enqueueMessage(int what, int arg, Object obj) {
		QueuedMessage msg = new QueuedMessage();
		msg.what = what;
		msg.obj = obj;
		msg.arg1 = arg;
		synchronized (lock) {
			messages.add(msg);
			lock.notify();
		}
	}

	public void enqueueDelayed(int what, long delay) {
		QueuedMessage msg = new QueuedMessage();
		msg.what = what;
		// elapsedRealtime is monotonic, so wall-clock changes don't move the deadline.
		msg.time = SystemClock.elapsedRealtime() + delay;
		synchronized (lock) {
			messages.add(msg);
			lock.notify();
		}
	}

	/**
	 * Sends no notify, so a blocked next() waits until its timeout or the next enqueue.
	 */
	public void removeAll() {
		synchronized (lock) {
			messages.clear();
		}
	}
}
