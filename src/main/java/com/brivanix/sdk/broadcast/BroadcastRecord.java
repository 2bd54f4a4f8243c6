/*
 * Pairs one intent with the receivers it matched; dispatchPending delivers it in list order.
 */
package com.brivanix.sdk.broadcast;

import android.content.Intent;

import java.util.ArrayList;

class BroadcastRecord {
	final Intent intent;
	final ArrayList<ReceiverEntry> receivers;

	BroadcastRecord(Intent intent, ArrayList<ReceiverEntry> receivers) {
		this.intent = intent;
		this.receivers = receivers;
	}
}
