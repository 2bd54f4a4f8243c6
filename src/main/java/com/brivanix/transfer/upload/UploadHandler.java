/*
 * Applies upload events on the transfer provider's looper: commands, device loss or rediscovery,
 * control messages, and per-connection start, progress and completion. Start adds the record to
 * pendingItems and takes a reference. Completion releases that reference and writes the final row
 * only when the last connection of the record ends.
 */
package com.brivanix.transfer.upload;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brivanix.transfer.api.DmTransferCmd;
import com.brivanix.transfer.api.DmTransferManager;
import com.brivanix.transfer.io.ControlMessage;

class UploadHandler extends Handler {
	final UploadManager owner;

	public UploadHandler(UploadManager owner, Looper loop) {
		super(loop);
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 2 /* delete task command */:
			DmTransferCmd delCmd = (DmTransferCmd) msg.obj;
			if (delCmd.ids != null) {
				// true asks cancelTasks to send a cancel command to each affected device.
				owner.cancelTasks(delCmd.ids, true);
			}
			if (delCmd.listener != null) {
				delCmd.listener.done(delCmd, true);
			}
			break;
		case 107/* MSG_UPLOAD_CHANGE */: {
			UploadRecord item = (UploadRecord) msg.obj;
			// stopped is set by pause, cancel or a status update, and then progress is no longer
			// written.
			if (!item.stopped) {
				ContentValues cv = new ContentValues();
				cv.put("status", msg.arg1);
				cv.put("currentbytes", item.sizeBytes);
				cv.put("elapse", item.escapeTime);
				if (item.crewCount > 0)
					cv.put("fileseq_int", item.crewCount);

				owner.transferProvider.enqueue(cv, item.getUri(), true);
			}
			break;
		}
		case 108 /* MSG_UPLOAD_COMPLETED */: {
			UploadRecord item = (UploadRecord) msg.obj;
			// shortcut is true only when this was the last running connection for the record's
			// handleId. With two parallel connections, only the second to finish writes the final
			// status.
			boolean shortcut = owner.broadcastStatus(1, item);
			if (!item.stopped) {
				if (shortcut) {
					ContentValues cv = new ContentValues();
					cv.put("status", msg.arg1);
					// A size of -1 keeps the stored currentbytes.
					if (item.sizeBytes != -1)
						cv.put("currentbytes",
								item.sizeBytes);
					cv.put("elapse", item.escapeTime);
					if (item.crewCount > 0)
						cv.put("fileseq_int",
								item.crewCount);
					owner.transferProvider.enqueueUpdate(cv, item.getUri());
				}
			}
			// Runs even when stopped is set, so the record and its connection are always released.
			owner.pendingItems.remove(item);
			item.payload = null;
			break;
		}
		case 103 /* MSG_DEVICE_LOST */:
			owner.pauseDeviceTasks((String) msg.obj);
			break;

		case 105 /* MSG_DEVICE_SCANNED */:
			owner.resumeDeviceTasks((String) msg.obj);
			break;
		case 104 /* MSG_ACTION_COMPLETED */: {
			owner.processControlMessage((ControlMessage) msg.obj);
			break;
		}
		case 106/* MSG_UPLOAD_START */: {
			// arg1 is not read here; the row is set to running regardless.
			owner.pendingItems.add((UploadRecord) msg.obj);
			owner.broadcastStatus(0, (UploadRecord) msg.obj);
			owner.transferProvider.activateItem(((UploadRecord) msg.obj).item);
			ContentValues cv = new ContentValues();
			cv.put("status", DmTransferManager.STATUS_RUNNING);
			owner.transferProvider.enqueueUpdate(cv,
					((UploadRecord) msg.obj).getUri());
			break;
		}
		default:
			// ignore
		}
	}
}
