/*
 * No-op implementation of the transfer manager's TransferListener. All nine callbacks have empty
 * bodies, so a subclass can override only the events it needs, and every other event is ignored.
 */
package com.mitara.mover.transfer2;

import android.content.ContentValues;

import com.brivanix.transfer.api.DmTransferItem;
import com.brivanix.transfer.api.DmTransferManager.BatchUpdateData;
import com.brivanix.transfer.api.DmTransferManager.TransferListener;

import java.util.List;

public class TransferListenerAdapter implements TransferListener {

	@Override
	public void transferNewTask(DmTransferItem item) {
	}

	@Override
	public void transferTasksUpdate(BatchUpdateData updateData) {
	}

	@Override
	public void transferTaskDeleted(int[] taskIds) {
	}

	@Override
	public void transferTaskUpdate(int taskId, ContentValues value) {
	}

	@Override
	public void downloadThreadStart(DmTransferItem item) {
	}

	@Override
	public void downloadThreadEnd(DmTransferItem item) {
	}

	@Override
	public void transferTaskActivated(DmTransferItem item) {
	}

	@Override
	public void transferRegisterDone() {
	}

	@Override
	public void transferTasksActivated(List<DmTransferItem> list) {
	}

}
