/*
 * Delivers intents to receivers inside the process without the system. registerReceiver indexes
 * each receiver under every action of its filter, and dispatchBroadcast matches the intent against
 * the filters stored under its action and queues a BroadcastRecord. A DispatchHandler on the main
 * looper then calls dispatchPending, so onReceive runs on the main thread after the sending call
 * has returned. All four collections share the receiverFilters monitor as their lock. Intents sent
 * with onlyLocal set are also stored and replayed to later matching registrations.
 */
package com.brivanix.sdk.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;

import com.brivanix.sdk.api.DmZapyaSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class BroadcastDispatcher {

	private static final Object instanceLock = new Object();

	private static BroadcastDispatcher instance;

	/**
	 * Creates the single instance lazily from the SDK's global context; the lock makes concurrent
	 * first calls share one object.
	 */
	public static BroadcastDispatcher getInstance() {
		synchronized (instanceLock) {
			if (instance == null) {
				instance = new BroadcastDispatcher(DmZapyaSDK.getContext());
			}
			return instance;
		}
	}

	private final Context context;

	private final Handler handler;

	/**
	 * Reverse index used by unregisterReceiver, holding each receiver's filters in registration
	 * order; also the lock for every collection here.
	 */
	private final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> receiverFilters = new HashMap<BroadcastReceiver, ArrayList<IntentFilter>>();
	/**
	 * Forward index by action; a list is removed as soon as it becomes empty, so a present key has
	 * at least one entry.
	 */
	private final HashMap<String, ArrayList<ReceiverEntry>> actionReceivers = new HashMap<String, ArrayList<ReceiverEntry>>();
	/**
	 * Records waiting for the handler; filled under the lock and drained in batches.
	 */
	private final ArrayList<BroadcastRecord> pendingBroadcasts = new ArrayList<BroadcastRecord>();
	/**
	 * Holds at most one intent per action, compared case-insensitively.
	 */
	private final ArrayList<Intent> stickyIntents = new ArrayList<Intent>();

	private BroadcastDispatcher(Context context) {
		this.context = context;
		handler = new DispatchHandler(this, context.getMainLooper());
	}

	/**
	 * Each pass copies and clears the queue under the lock, then calls receivers outside it, so
	 * onReceive can register, unregister or send without deadlock; anything it queues is delivered
	 * in the next pass.
	 */
	final void dispatchPending() {
		for (;;) {
			int N;
			final BroadcastRecord[] work;
			synchronized (receiverFilters) {
				N = pendingBroadcasts.size();
				if (N <= 0) {
					return;
				}
				work = new BroadcastRecord[N];
				pendingBroadcasts.toArray(work);
				pendingBroadcasts.clear();
			}

			for (int i=0; i<work.length; i++) {
				final BroadcastRecord record = work[i];
				for (int j=0; j<record.receivers.size(); j++) {
					ReceiverEntry entry = record.receivers.get(j);
					entry.receiver.onReceive(context, record.intent);
				}
			}
		}		
	}

	/**
	 * A receiver that was never registered is ignored; one with several filters is removed from
	 * the list of every action in each of them.
	 */
	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (receiverFilters) {
			final ArrayList<IntentFilter> filters = receiverFilters.remove(receiver);
			if (filters == null) {
				return;
			}

			for (int i = 0; i < filters.size(); i++) {
				final IntentFilter filter = filters.get(i);
				for (int j = 0; j < filter.countActions(); j++) {
					final String action = filter.getAction(j);
					final ArrayList<ReceiverEntry> receivers = actionReceivers
							.get(action);
					if (receivers != null) {
						for (int k = 0; k < receivers.size(); k++) {
							if (receivers.get(k).receiver == receiver) {
								receivers.remove(k);
								k--;
							}
						}
						if (receivers.size() <= 0) {
							actionReceivers.remove(action);
						}
					}
				}
			}

		}
	}

	/**
	 * Each call adds a new entry even for a receiver already registered, so a matching intent
	 * reaches it once per matching registration.
	 */
	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (receiverFilters) {
			final ReceiverEntry entry = new ReceiverEntry(filter,
					receiver);
			ArrayList<IntentFilter> filters = receiverFilters.get(receiver);
			if (filters == null) {
				filters = new ArrayList<IntentFilter>(1);
				receiverFilters.put(receiver, filters);
			}
			filters.add(filter);

			for (int i = 0; i < filter.countActions(); i++) {
				final String action = filter.getAction(i);
				ArrayList<ReceiverEntry> entries = actionReceivers
						.get(action);
				if (entries == null) {
					entries = new ArrayList<ReceiverEntry>(1);
					actionReceivers.put(action, entries);
				}
				entries.add(entry);
			}

			// A stored sticky intent goes only to the receiver registered now.
			for (Intent intent: stickyIntents) {
				if (filter.match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
					ArrayList<ReceiverEntry> receivers = new ArrayList<ReceiverEntry>(1);
					receivers.add(entry);
					pendingBroadcasts.add(new BroadcastRecord(intent, receivers));
					if (!handler.hasMessages(DispatchHandler.MSG_EXEC_PENDING_BROADCASTS)) {
						handler.sendEmptyMessage(DispatchHandler.MSG_EXEC_PENDING_BROADCASTS);
					}
				}
			}
		}
	}

	public boolean sendBroadcast(Intent intent) {
		return dispatchBroadcast(intent, false);
	}

	/**
	 * Returns true when at least one receiver matched and a record was queued; delivery happens
	 * later. With onlyLocal set, any stored intent with the same action is replaced first.
	 */
	public boolean dispatchBroadcast(Intent intent, boolean onlyLocal) {

		synchronized (receiverFilters) {
			if (onlyLocal) {
				Iterator<Intent> intents = stickyIntents.iterator();
				while (intents.hasNext()) {
					Intent item = intents.next();
					if (intent.getAction().equalsIgnoreCase(item.getAction())) {
						intents.remove();
					}
				}
				stickyIntents.add(intent);
			}
			final String action = intent.getAction();
			final String resolvedType = intent.resolveTypeIfNeeded(context
					.getContentResolver());
			final Uri data = intent.getData();
			final String scheme = intent.getScheme();
			final Set<String> categories = intent.getCategories();

			final ArrayList<ReceiverEntry> entries = actionReceivers
					.get(intent.getAction());
			if (entries != null) {
				ArrayList<ReceiverEntry> receivers = null;
				for (int i = 0; i < entries.size(); i++) {
					final ReceiverEntry receiver = entries.get(i);
					// Skips an entry already collected in this call, which happens when one filter
					// lists the same action twice.
					if (receiver.dispatching) {

						continue;
					}
					int match = receiver.filter.match(action, resolvedType,
							scheme, data, categories, "LocalBroadcastManager");
					if (match >= 0) {

						if (receivers == null) {
							receivers = new ArrayList<ReceiverEntry>();
						}
						receivers.add(receiver);
						receiver.dispatching = true;
					}
				}

				if (receivers != null) {
					// Flags are cleared before leaving the lock so the next broadcast starts with
					// every entry eligible.
					for (int i = 0; i < receivers.size(); i++) {
						receivers.get(i).dispatching = false;
					}
					pendingBroadcasts.add(new BroadcastRecord(intent,
							receivers));
					if (!handler.hasMessages(DispatchHandler.MSG_EXEC_PENDING_BROADCASTS)) {
						handler.sendEmptyMessage(DispatchHandler.MSG_EXEC_PENDING_BROADCASTS);
					}
					return true;
				}
			}
		}
		return false;
	}
}
