package com.brivanix.sdk.broadcast;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

class ReceiverEntry {
	final IntentFilter filter;
	final BroadcastReceiver receiver;
	boolean dispatching;

	ReceiverEntry(IntentFilter _filter, BroadcastReceiver _receiver) {
		filter = _filter;
		receiver = _receiver;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder(128);
		builder.append("Receiver{");
		builder.append(receiver);
		builder.append(" filter=");
		builder.append(filter);
		builder.append("}");
		return builder.toString();
	}
}
