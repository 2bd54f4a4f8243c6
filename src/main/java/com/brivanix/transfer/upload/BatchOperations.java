/*
 * Collects content-provider insert and update operations and applies them with applyBatch under
 * the transfer authority, either when 200 are queued or when flush is called. count, bytes and
 * includeDirs are running totals that callers keep while they build a batch.
 */
package com.brivanix.transfer.upload;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.brivanix.transfer.api.DmTransferManager;

import java.util.ArrayList;

class BatchOperations {
	private ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
	private Context context;

	public int count;
	public long bytes;
	public boolean includeDirs;

	public BatchOperations(Context context) {
		this.context = context;
	}

	/**
	 * Applies the queued operations in one call. If the batch throws, the error is dropped, and
	 * the list is cleared either way, so later adds start a new batch.
	 */
	public void flush() {
		if (operations.size() == 0)
			return;
		try {
			context.getContentResolver().applyBatch(
					DmTransferManager.TRANSFER_AUTHORITY, operations);
		} catch (RemoteException e) {
		} catch (OperationApplicationException e) {
		}
		operations.clear();
	}

	public void addInsert(Uri uri, ContentValues cv) {
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(uri);
		builder.withValues(cv);
		operations.add(builder.build());
		if (operations.size() >= 200) {
			flush();
		}
	}

	public void addUpdate(Uri uri, ContentValues cv) {
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newUpdate(uri);
		builder.withValues(cv);
		operations.add(builder.build());
		if (operations.size() >= 200) {
			flush();
		}
	}
}
