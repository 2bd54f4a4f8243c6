/*
 * Creates upload tasks from push messages and serves them to peers. The start methods resolve the
 * target device's user and write an upload row through UploadRecordDao. They then add one item row
 * per file or message through BatchOperations, and activate the task and item in the transfer
 * provider. Peers fetch files over HTTP from FileHostingDaemon. findItem and notifyChange post
 * messages to UploadHandler, which applies them on the provider's looper. Device events and
 * control messages pause, resume, cancel or restatus tasks, and live connections are cancelled
 * through pendingItems.
 */
package com.brivanix.transfer.upload;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.transfer.api.DmCompatibleFile;
import com.brivanix.transfer.api.DmPushMessage;
import com.brivanix.transfer.api.DmTransferActions;
import com.brivanix.transfer.api.DmTransferCmd;
import com.brivanix.transfer.api.DmTransferColumns;
import com.brivanix.transfer.api.DmTransferItem;
import com.brivanix.transfer.api.DmTransferManager;
import com.brivanix.transfer.io.ApkPathResolver;
import com.brivanix.transfer.io.ControlMessage;
import com.brivanix.transfer.io.DownloadUtils;
import com.brivanix.transfer.io.PushTaskFactory;
import com.brivanix.transfer.io.PushTaskFactory.PushTaskInfo;
import com.brivanix.transfer.meta.TransferJson;
import com.brivanix.transfer.provider.CidQueries;
import com.brivanix.transfer.provider.PushMessageBatch;
import com.brivanix.transfer.provider.TransferSyncWorker;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class UploadManager implements TransferListener {

	private Context context;

	private FileHostingDaemon daemon = null;

	/**
	 * Maps handleId to the number of connections currently serving that record; it is changed only
	 * under its own lock.
	 */
	private ConcurrentHashMap<Long, Integer> refCounts = new ConcurrentHashMap<Long, Integer>();

	private Handler handler;

	TransferSyncWorker transferProvider;

	/**
	 * Records with a live connection. They are added on the upload-start message and removed on
	 * completion, both on the handler's looper.
	 */
	LinkedList<UploadRecord> pendingItems = new LinkedList<UploadRecord>();

	public UploadManager(TransferSyncWorker transferProvider) {
		this.transferProvider = transferProvider;

		context = DmZapyaSDK.getContext();
		// Messages posted from other threads are handled on the provider's looper rather than on
		// the thread that posts them.
		handler = new UploadHandler(this, transferProvider.getLooper());
	}

	/**
	 * Walks a file tree depth-first and adds one insert per file and per subdirectory, giving each
	 * the next 1-based sequence in cid and storing in pos the bytes counted before it. The top
	 * call passes a null batch, so includeDirs is false and the root directory gets no row; each
	 * recursive call sets it true. Files ending in .dm are skipped. For files a (100 bytes) then b
	 * (50), a gets sequence 1 at pos 0 and b gets 2 at pos 100, and the batch ends with count 2
	 * and bytes 150.
	 */
	private BatchOperations collectFiles(File root, BatchOperations batch,
			long cid) {
		if (batch == null) {
			batch = new BatchOperations(context);
		} else {
			batch.includeDirs = true;
		}
		if (root.isFile()) {
			if (!root.getName().endsWith(".dm")) {
				ContentValues cv = new ContentValues();
				cv.put("cid", CidQueries.makeCid(cid,
						batch.count + 1));
				cv.put("pos", batch.bytes);
				cv.put("path", root.getAbsolutePath());
				cv.put("title", root.getName());
				cv.put("json", TransferJson.fileToJson(root,
						CidQueries.makeCid(cid, batch.count + 1), context).toString());
				batch.addInsert(CidQueries.contentUri, cv);
				batch.bytes += root.length();
				batch.count++;
			}
		} else if (root.isDirectory()) {
			// Directory rows take a sequence number but add nothing to bytes.
			if (batch.includeDirs) {
				ContentValues cv = new ContentValues();
				cv.put("cid", CidQueries.makeCid(cid,
						batch.count + 1));
				cv.put("pos", batch.bytes);
				cv.put("path", root.getAbsolutePath());
				cv.put("title", root.getName());
				batch.addInsert(CidQueries.contentUri, cv);
				batch.count++;
			}
			File[] files = root.listFiles();
			if (files != null) {
				for (File file : files) {
					collectFiles(file, batch, cid);
				}
			}
		}
		return batch;
	}

	/**
	 * Adds one item row per message that PushTaskFactory can describe. Messages it rejects are
	 * skipped without using a sequence number. Passing an existing batch continues its count and
	 * bytes, which startPushTask relies on across pages.
	 */
	private BatchOperations addMessages(List<DmPushMessage> messages, long cid,
			BatchOperations batch) {
		if (batch == null) {
			batch = new BatchOperations(context);
		}

		ContentValues cv = new ContentValues();
		for (DmPushMessage msg : messages) {
			PushTaskInfo info = PushTaskFactory.createTaskInfo(context, msg);
			if (info == null)
				continue;

			// cv is reused, so clearing it keeps keys from the previous message out of this row.
			cv.clear();
			cv.put("cid",
					CidQueries.makeCid(cid, batch.count + 1));
			cv.put("pos", batch.bytes);
			cv.put("path", info.path);
			cv.put("title", info.title);
			cv.put("json", TransferJson.itemToJson(info,
					CidQueries.makeCid(cid, batch.count + 1)).toString());
			cv.put("msg", msg.toString());
			batch.addInsert(CidQueries.contentUri, cv);
			batch.bytes += info.size;
			batch.count++;
		}

		return batch;
	}

	/**
	 * Creates the parent row for a batch of messages: a dir-type entry titled with the given
	 * title, or with the current time as yyyyMMdd_HHmmss. Its batch category, thumbnail and title
	 * come from the first message. Size is -1, and id and path stay empty until updateTaskRecord
	 * fills them. Returns null when the device has no usable user or the record insert returns -1.
	 */
	private UploadTask getFolderTask(DmPushMessage msg, String device,
			String title, String excCategory) {
		UploadTask task = null;
		PushTaskInfo info = new PushTaskInfo();
		info.category = "folder";
		info.type = "dir";
		if (title != null)
			info.title = title;
		else
			info.title = DateFormat.format("yyyyMMdd_HHmmss", new Date())
					.toString();
		info.size = -1;
		info.id = "";
		info.path = "";
		DmUserHandle user = resolveUserHandle(device);
		if (user != null) {
			task = new UploadTask(device, user.getUserProfile().getDisplayName(), null);
			task.info = info;
			task.batchTotal = 0;

			PushTaskInfo firstInfo = PushTaskFactory.createTaskInfo(context, msg);
			if (firstInfo != null) {
				task.batchCategory = firstInfo.category;
				task.batchThumb = firstInfo.id;
				task.batchTitle = firstInfo.title;
				task.excCategory = excCategory;
			}

			task.id = UploadRecordDao.addRecord(context, task, user);
			if (task.id == -1) {
				task = null;
			}
		}
		return task;
	}

	/**
	 * Same as getFolderTask, except that no excluded category is stored.
	 */
	private UploadTask getSimpleFolderTask(DmPushMessage message,
			String device, String title) {
		UploadTask task = null;
		PushTaskInfo info = new PushTaskInfo();
		info.category = "folder";
		info.type = "dir";
		if (title != null)
			info.title = title;
		else
			info.title = DateFormat.format("yyyyMMdd_HHmmss", new Date())
					.toString();
		info.size = -1;
		info.id = "";
		info.path = "";
		DmUserHandle user = resolveUserHandle(device);
		if (user != null) {
			task = new UploadTask(device, user.getUserProfile().getDisplayName(), null);
			task.info = info;
			task.batchTotal = 0;

			PushTaskInfo firstInfo = PushTaskFactory.createTaskInfo(context,
					message);
			if (firstInfo != null) {
				task.batchCategory = firstInfo.category;
				task.batchThumb = firstInfo.id;
				task.batchTitle = firstInfo.title;
			}

			task.id = UploadRecordDao.addRecord(context, task, user);
			if (task.id == -1) {
				task = null;
			}
		}
		return task;
	}

	/**
	 * Builds the provider-side item for a task and activates it as both task and item. The dir
	 * flag follows the info type. dir with a batch category marks a batch and takes the batch
	 * thumbnail, and dir without one marks a directory. An empty type marks a file, and any other
	 * type leaves mDirFlag at its default.
	 */
	private void insertUploadRecord(UploadTask task) {
		DmTransferItem item = new DmTransferItem();
		item._id = (int) task.id;
		item.mCategory = task.info.category;
		item.mCloud = DmTransferManager.CLOUD_FLAG_CLEAR;
		item.mCreateTime = System.currentTimeMillis();
		item.mCurrentBytes = 0;
		item.mDevice = task.device;
		item.mDirCurFileIndex = 0;
		item.mDirection = DmTransferManager.DIRECTION_UPLOAD;
		item.mLocalPath = task.info.path;
		item.mName = task.name;
		item.mNetwork = DmTransferManager.NETWORK_ZAPYA;
		item.mStatus = DmTransferManager.STATUS_PENDING;
		item.mThumbUrl = task.info.id;
		item.mTitle = task.info.title;
		item.mTotalBytes = task.info.size;
		item.mUrl = task.info.id;
		item.mBatTotal = task.batchTotal;
		if (!TextUtils.isEmpty(task.info.type)) {
			if (task.info.type.equals("dir")) {
				if (task.batchCategory != null) {
					item.mDirFlag = DmTransferManager.DIR_FLAG_BATCH;
					item.mBatCategory = task.batchCategory;
					item.mThumbUrl = task.batchThumb;
					if (task.excCategory != null)
						item.mExcCategory = task.excCategory;
				} else {
					item.mDirFlag = DmTransferManager.DIR_FLAG_DIR;
				}
			}
		} else {
			item.mDirFlag = DmTransferManager.DIR_FLAG_FILE;
		}
		this.transferProvider.activateTask(item);
		this.transferProvider.activateItem(item);
	}

	// Broadcasts the upload state when the first transfer of a record starts
	// (flag 0) or the last one ends (flag 1).
	boolean broadcastStatus(int flag, UploadRecord record) {
		boolean sent = false;
		// Flag 0 takes a reference and flag 1 releases one. With two connections on one record,
		// the first start broadcasts (count 1) and the second does not (count 2). The first end
		// drops the count to 1 without a broadcast, and the second end removes the entry and
		// broadcasts. Releasing an id with no entry also returns true.
		if (flag == 0 ? acquireRef(record.handleId) : releaseRef(record.handleId)) {
			Intent intent = new Intent();
			intent.setAction(DmTransferActions.TRANSFER_UPLOAD_ACTION);
			intent.putExtra("id", (int) record.handleId);
			intent.putExtra("status", record.status);
			intent.putExtra("flag", flag);
			intent.putExtra("device", record.device);
			context.sendBroadcast(intent);
			sent = true;
		}
		return sent;
	}

	// Counts running transfers per record; true when the first one starts.
	private boolean acquireRef(long id) {
		boolean first = true;
		// The lock makes the read and the write one step.
		synchronized (refCounts) {
			if (refCounts.containsKey(id)) {
				int count = refCounts.get(id).intValue();
				refCounts.put(id, count + 1);
				first = false;
			} else {
				refCounts.put(id, 1);
			}
			return first;
		}
	}

	// True when the last running transfer of the record ends.
	private boolean releaseRef(long id) {
		synchronized (refCounts) {
			if (refCounts.containsKey(id)) {
				int count = refCounts.get(id).intValue();
				if (count > 1) {
					refCounts.put(id, count - 1);
					return false;
				}
				refCounts.remove(Long.valueOf(id));
			}
			return true;
		}
	}

	public UploadTask startBatchTask(List<DmPushMessage> msgs, String device,
			String title) {
		// msgs must be non-empty, since its first message describes the batch.
		UploadTask task = getSimpleFolderTask(msgs.get(0), device, title);
		if (task != null) {
			// The messages are numbered under the new task id, and the batch totals then become
			// the task's file count and size.
			BatchOperations batch = addMessages(msgs, task.id, null);
			task.batchTotal = batch.count;
			task.info.size = batch.bytes;
			updateTaskRecord(task, batch);
			insertUploadRecord(task);
		}
		return task;
	}

	public UploadTask startFolderBatchTask(List<DmPushMessage> msgs,
			String device, String title, String excCategory) {
		if (msgs.size() == 0)
			return null;

		UploadTask task = getFolderTask(msgs.get(0), device, title, excCategory);
		if (task != null) {
			BatchOperations batch = addMessages(msgs, task.id, null);
			task.batchTotal = batch.count;
			task.info.size = batch.bytes;
			updateTaskRecord(task, batch);
			insertUploadRecord(task);
		}
		return task;
	}

	/**
	 * Writes the task id as url, key and path, together with the totals, onto the upload row. The
	 * update is queued in the same batch as the item inserts and flushed with them. info.id and
	 * info.path are set to the id string afterwards, so insertUploadRecord copies the same values.
	 */
	private void updateTaskRecord(UploadTask task, BatchOperations batch) {
		ContentValues cv = new ContentValues();
		cv.put("url", String.valueOf(task.id));
		cv.put("_key", String.valueOf(task.id));
		cv.put("path", String.valueOf(task.id));
		cv.put("totalbytes", task.info.size);
		cv.put("bat_total", task.batchTotal);
		Uri uri = Uri.withAppendedPath(DmTransferManager.UPLOAD_CONTENT_URI,
				String.valueOf(task.id));
		batch.addUpdate(uri, cv);
		batch.flush();
		task.info.id = String.valueOf(task.id);
		task.info.path = String.valueOf(task.id);
	}

	public UploadTask startContactTask(DmPushMessage message, String device,
			String title) {
		UploadTask task = null;

		DmUserHandle user = resolveUserHandle(device);
		if (user == null) {
			return null;
		}

		PushTaskInfo info = new PushTaskInfo();
		info.category = "contact";
		// The scheme-specific part serves as both id and path of a single contact entry.
		info.id = message.getSchemeSpecificPart();
		info.path = info.id;
		info.title = title;

		task = new UploadTask(device, user.getUserProfile().getDisplayName(), message.getExtra());
		task.info = info;

		task.id = UploadRecordDao.addRecord(context, task, user);

		List<DmPushMessage> msgs = new LinkedList<DmPushMessage>();
		msgs.add(message);
		// insertMessages returns the total size. A negative value means failure, and the new
		// upload row is deleted so none remains for it.
		info.size = PushTaskFactory.insertMessages(context, "" + task.id, msgs);
		if (info.size < 0) {
			context.getContentResolver().delete(
					Uri.withAppendedPath(DmTransferManager.UPLOAD_CONTENT_URI,
							String.valueOf(task.id)), null, null);
			return null;
		} else {
			ContentValues cv = new ContentValues();
			cv.put("totalbytes", task.info.size);
			context.getContentResolver().update(
					Uri.withAppendedPath(DmTransferManager.UPLOAD_CONTENT_URI,
							String.valueOf(task.id)), cv, null, null);
			insertUploadRecord(task);
			// The .zcf suffix is added after insertUploadRecord, so the activated item keeps the
			// title as given and only the returned task carries the suffix.
			if (!info.title.endsWith(".zcf"))
				info.title += ".zcf";
		}

		return task;
	}

	/**
	 * Rebuilds the contact messages of a C_-prefixed batch from the JSON array that
	 * startContactBatchTask stored in fileseq_currentbytes. Returns null when the query gives no
	 * cursor, and an empty list when there is no row or the JSON does not parse.
	 */
	private List<DmPushMessage> getContactMessages(String str) {
		List<DmPushMessage> msgs = null;
		String id = str.substring("C_".length());
		Uri uri = Uri.withAppendedPath(DmTransferManager.UPLOAD_CONTENT_URI, id);
		String[] columns = new String[] { "fileseq_currentbytes" };
		Cursor c = getResolver().query(uri, columns, null, null, null);
		if (c != null) {
			msgs = new LinkedList<DmPushMessage>();
			if (c.moveToFirst()) {
				try {
					JSONArray array = new JSONArray(c.getString(0));
					for (int i = 0; i < array.length(); i++) {
						msgs.add(new DmPushMessage("contact", array.getString(i), null));
					}
				} catch (JSONException e) {
				}
			}
			c.close();
		}
		return msgs;
	}

	public UploadTask startContactBatchTask(List<DmPushMessage> msgs,
			String device, String title) {
		UploadTask task = null;

		DmUserHandle user = resolveUserHandle(device);
		if (user == null) {
			return null;
		}

		PushTaskInfo info = new PushTaskInfo();
		info.category = "contact";
		info.id = "";
		info.path = info.id;
		info.title = title;

		task = new UploadTask(device, user.getUserProfile().getDisplayName(), null);
		task.info = info;

		task.id = UploadRecordDao.addRecord(context, task, user);

		info.size = PushTaskFactory.insertMessages(context, "" + task.id, msgs);
		if (info.size < 0) {
			context.getContentResolver().delete(
					Uri.withAppendedPath(DmTransferManager.UPLOAD_CONTENT_URI,
							String.valueOf(task.id)), null, null);
			return null;
		}

		// The C_ prefix is what startPushTask checks to route a contact message back to this
		// method.
		info.id = "C_" + String.valueOf(task.id);
		info.path = info.id;
		JSONArray array = new JSONArray();
		for (DmPushMessage msg : msgs) {
			array.put(msg.getSchemeSpecificPart());
		}
		task.batchTotal = msgs.size();

		ContentValues cv = new ContentValues();
		cv.put("totalbytes", info.size);
		cv.put("url", info.id);
		cv.put("_key", info.path);
		cv.put("path", info.path);
		cv.put("bat_total", msgs.size());
		// Stores each message's scheme-specific part so getContactMessages can recreate the batch.
		cv.put("fileseq_currentbytes", array.toString());
		context.getContentResolver().update(
				Uri.withAppendedPath(DmTransferManager.UPLOAD_CONTENT_URI,
						String.valueOf(task.id)), cv, null, null);
		insertUploadRecord(task);
		if (!info.title.endsWith(".zcf"))
			info.title += ".zcf";

		return task;
	}

	@Override
	public long idOf(Object upload) {
		// A null session maps to -1.
		return (upload == null) ? -1 : ((UploadRecord) upload).handleId;
	}

	/**
	 * Returns null for an unknown device or one whose profile is a dummy, and each start method
	 * then produces no task.
	 */
	private DmUserHandle resolveUserHandle(String device) {
		DmUserHandle user = DownloadUtils.findUserByImei(device);
		if (user == null) {
			return null;
		} else {
			if (user.getUserProfile().isDummy())
				return null;
		}
		return user;
	}

	/**
	 * Picks one of three paths. A batch message names a stored batch id, whose messages are read
	 * page by page into one folder task. A contact message goes to the single-contact path or to
	 * the C_ batch path. Anything else becomes one file or folder task, and app and apk messages
	 * are first resolved through ApkPathResolver.
	 */
	public UploadTask startPushTask(DmPushMessage message, String device) {
		UploadTask task = null;

		if (message.isBatch()) {
			String cid = message.getSchemeSpecificPart();
			if (!TextUtils.isEmpty(cid)) {
				long batchId = Long.parseLong(cid);
				PushMessageBatch batch = CidQueries.queryMessages(context,
						batchId, 1);
				if (batch.messages.size() == 0) {
					return null;
				}
				task = getSimpleFolderTask(batch.messages.get(0), device,
						message.getTitle());
				if (task == null) {
					return null;
				}

				BatchOperations operations = null;
				// Pages start at index 1 and share one BatchOperations, so sequence numbers and
				// pos continue across pages. The loop stops when hasRoom() is true for a page or
				// when the next page is empty.
				do {
					operations = addMessages(batch.messages, task.id,
							operations);
					if (batch.hasRoom()) {
						break;
					}
					batch = CidQueries.queryMessages(context, batchId,
							batch.getIndex() + 1);
				} while (batch.messages.size() > 0);

				task.batchTotal = operations.count;
				task.info.size = operations.bytes;
				updateTaskRecord(task, operations);
				insertUploadRecord(task);
			}
		} else if ("contact"
				.equals(message.getScheme())) {
			String str = message.getSchemeSpecificPart();
			if (str.startsWith("C_")) {
				List<DmPushMessage> msgs = getContactMessages(str);
				task = startContactBatchTask(msgs, device, message.getTitle());
			} else {
				task = startContactTask(message, device, message.getTitle());
			}
		} else {
			boolean hasApk = false;
			if ("apk".equals(message.getScheme())
					|| "app".equals(message.getScheme())) {
				String apk = ApkPathResolver.resolve(message
						.getSchemeSpecificPart());
				if (!TextUtils.isEmpty(apk)) {
					hasApk = true;
					// When the path resolves, the original part is kept as the extra and the
					// resolved path is stored under apk. Such tasks are then given replaceFlag 1.
					message.setExtra(message.getSchemeSpecificPart());
					message.set("apk", apk);
				}
			}
			PushTaskInfo info = PushTaskFactory.createTaskInfo(context, message);
			if (info != null) {
				DmUserHandle user = resolveUserHandle(device);
				if (user != null) {
					task = new UploadTask(device, user.getUserProfile().getDisplayName(),
							message.getExtra());
					task.replaceFlag = message.replaceFlag;
					if (hasApk) {
						task.replaceFlag = 1;
					}
					task.info = info;
					if (!info.isDirectory()) {
						// A file task is activated only when ensureRecord returns true.
						if (UploadRecordDao.ensureRecord(context, task, user)) {
							insertUploadRecord(task);
						}
					} else {
						// A folder is expanded only when no record exists for it yet. Otherwise
						// the task is returned with nothing written or activated.
						if (UploadRecordDao.findRecordId(context, task) == -1) {
							task.id = UploadRecordDao.addRecord(context, task,
									user);

							File source = DmCompatibleFile
									.fromPath(info.path);
							// A null batch keeps the root folder itself out of the item rows.
							BatchOperations batch = collectFiles(source, null, task.id);

							task.batchTotal = batch.count;
							task.info.size = batch.bytes;
							ContentValues cv = new ContentValues();
							cv.put("totalbytes",
									task.info.size);
							cv.put("bat_total",
									task.batchTotal);
							Uri uri = Uri
									.withAppendedPath(
											DmTransferManager.UPLOAD_CONTENT_URI,
											String.valueOf(task.id));
							batch.addUpdate(uri, cv);
							batch.flush();

							insertUploadRecord(task);
						}
					}
				}
			}
		}

		return task;
	}

	public void startLocalService() {
		ContactFileCleaner cleaner = new ContactFileCleaner(
				DmZapyaSDK.getContext());
		cleaner.start();
	}

	@Override
	public void notifyChange(int changeOrComplete, long currentBytes,
			int crewCount, Object session) {
		// escapeTime grows by the wall time since lastUpdate, which findItem first set: a
		// lastUpdate of 1000 and a time of 1300 now add 300 ms. changeOrComplete 0 posts progress
		// as running, 1 posts completion as success, and any other value posts completion as
		// pending.
		UploadRecord record = (UploadRecord) session;
		record.sizeBytes = currentBytes;
		record.escapeTime += System.currentTimeMillis() - record.lastUpdate;
		record.lastUpdate = System.currentTimeMillis();
		record.crewCount = crewCount;

		if (changeOrComplete == 0) {
			record.status = DmTransferManager.STATUS_RUNNING;
			postMessage(107 /* MSG_UPLOAD_CHANGE */, record,
					DmTransferManager.STATUS_RUNNING);
		} else {
			int status = DmTransferManager.STATUS_PENDING;
			if (changeOrComplete == 1) {
				status = DmTransferManager.STATUS_SUCCESS;
			}
			record.status = status;
			postMessage(108 /* MSG_UPLOAD_COMPLETED */, record, status);
		}
	}

	@Override
	public Object findItem(HttpConnection connection) {
		// Only clients whose id matches a known device are served. A record with handleId -1 is
		// ignored, and null is returned.
		UploadRecord result = null;
		if (DownloadUtils.findUserByImei(connection.clientId) != null) {
			UploadRecord record = UploadRecordDao.findRecord(context,
					connection.clientId, connection.mediaId, connection.mediaType);
			if (record != null && record.handleId != -1) {
				record.threadId = Thread.currentThread().getId();
				// payload keeps the connection so that cancel and pause can reach it through
				// pendingItems.
				record.payload = connection;
				record.lastUpdate = System.currentTimeMillis();
				if (record.item != null) {
					record.item.mStatus = DmTransferManager.STATUS_RUNNING;
				}
				// The record enters pendingItems only when the handler processes this message, not
				// here.
				postMessage(106 /* MSG_UPLOAD_START */, record, record.status);
				result = record;
			}
		}
		return result;
	}

	private void postMessage(int what, Object obj, int arg1) {
		Message message = handler.obtainMessage(what, arg1, 0, obj);
		handler.sendMessage(message);
	}

	/**
	 * what is taken from cmd.cmd, so only values UploadHandler switches on have an effect. atFront
	 * puts the command ahead of anything already queued.
	 */
	public void sendCommand(DmTransferCmd cmd, boolean atFront) {
		Message msg = handler.obtainMessage();
		msg.what = cmd.cmd;
		msg.obj = cmd;
		if (atFront) {
			handler.sendMessageAtFrontOfQueue(msg);
		} else {
			handler.sendMessage(msg);
		}
	}

	public void handleCompletedMessage(ControlMessage txc) {
		if (txc == null)
			return;
		if (txc.getType() != 1)
			return;
		postMessage(104 /* MSG_ACTION_COMPLETED */, txc, 0);

	}

	void processControlMessage(ControlMessage txc) {
		// Command 4 stores the md5 on an item row by payloadId. The other commands store it on the
		// upload row that matches device and key, as bytes.
		if (txc.getCmd() == 4) {
			ContentValues cv = new ContentValues();
			cv.put("md5", txc.payload);
			transferProvider.enqueueUpdate(cv,
					ContentUris.withAppendedId(CidQueries.contentUri, txc.payloadId));
		} else {
			String device = txc.getDevice();
			String key = txc.getKey();
			if (txc.getParam() == 0 && !TextUtils.isEmpty(txc.payload)) {
				ContentValues cv = new ContentValues();
				cv.put("md5", txc.payload.getBytes());
				getResolver().update(DmTransferManager.UPLOAD_CONTENT_URI, cv,
						"device=? AND _key=?", new String[] { device, key });
			}
			// Looks up the first row for this device and key that has not yet succeeded. If there
			// is none, nothing more happens, and the finally block still closes the cursor.
			String[] projection = new String[] { "_id" };
			String[] args = new String[] { device, key, Integer.toString(DmTransferManager.STATUS_SUCCESS) };
			Cursor c = getResolver().query(DmTransferManager.UPLOAD_CONTENT_URI,
					projection, "device=? AND _key=? AND status!=?", args, null);
			if (c != null) {
				try {
					if (c.getCount() == 0) {
						return;
					}
					c.moveToFirst();
					int id = (int) c.getLong(c.getColumnIndex("_id"));
					if (id == -1) {
						return;
					}
					switch (txc.getCmd()) {
					case 2:
						// false means no cancel command is sent back to the device.
						cancelTasks(new int[] { id }, false);
						break;
					case 3:
						// Command 3 sets the row's status to the message's param.
						updateTaskStatus(id, txc.getParam());
						break;
					default:
						break;
					}
				} finally {
					c.close();
				}
			}
		}
	}

	/**
	 * Moves the device's rows that are waiting for the user back to pending. Each row is activated
	 * in the provider with pending status and batch-updated there, and then the same change is
	 * written through the resolver. Read errors are swallowed, but the resolver update still runs
	 * when the cursor had rows.
	 */
	public void resumeDeviceTasks(String device) {
		ContentValues cv = new ContentValues();
		cv.put("status", DmTransferManager.STATUS_PENDING);
		String selection = "status=? AND device=?";
		String[] args = new String[] {
				Integer.toString(DmTransferManager.STATUS_WAITTING_USER),
				device };
		Uri uri = DmTransferManager.UPLOAD_CONTENT_URI;
		Cursor c = getResolver().query(uri, null, selection, args, null);
		boolean hasRecord = false;
		if (c != null) {
			hasRecord = c.getCount() > 0;
			try {
				LinkedList<DmTransferItem> items = new LinkedList<DmTransferItem>();
				LinkedList<Integer> ids = new LinkedList<Integer>();
				DmTransferColumns columns = DmTransferColumns.fromCursor(c);
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					DmTransferItem item = new DmTransferItem(c, columns);
					item.mStatus = DmTransferManager.STATUS_PENDING;
					items.add(item);
					ids.add(item._id);
				}
				if (items.size() > 0) {
					this.transferProvider.activateTasks(items);
				}
				if (ids.size() > 0) {
					this.transferProvider.batchUpdate(ids, cv);
				}
			} catch (Exception ex) {
			} finally {
				c.close();
			}
		}
		if (hasRecord) {
			getResolver().update(uri, cv, selection, args);
		}
	}

	private ContentResolver getResolver() {
		return context.getContentResolver();
	}

	/**
	 * Action 1 resumes the device's tasks and action 2 pauses them, both on the handler's looper;
	 * other actions are ignored.
	 */
	public void postDeviceEvent(String device, int action) {
		if (action == 1) {
			postMessage(105 /* MSG_DEVICE_SCANNED */, device, 0);
		} else if (action == 2) {
			postMessage(103 /* MSG_DEVICE_LOST */, device, 0);
		}
	}

	/**
	 * Marks every live record with this handleId stopped and cancels its connection. It then
	 * queues the status for the row whether or not a live record was found. Always returns true.
	 */
	public boolean updateTaskStatus(long id, int status) {
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		for (UploadRecord record : pendingItems) {
			if (record.handleId == id) {
				record.stopped = true;
				// Setting stopped keeps UploadHandler from later writing progress or a final
				// status over the status set here.
				HttpConnection connection = (HttpConnection) record.payload;
				if (connection != null) {
					connection.cancel();
				}
			}
		}
		transferProvider.enqueueUpdate(cv,
				ContentUris
						.withAppendedId(DmTransferManager.UPLOAD_CONTENT_URI,
								id));
		return true;
	}

	/**
	 * Synchronized with stopFileDaemon so that at most one daemon exists. Stopping clears the
	 * field, so a later call starts a new daemon.
	 */
	public synchronized void ensureFileDaemon() {
		if (daemon == null) {
			daemon = new FileHostingDaemon(this, context);
			if (daemon != null) {
				daemon.start();
			}
		}
	}

	/**
	 * Moves the device's uploads to waiting-for-user in two parts. Live records come first,
	 * because their connections also need cancelling. Rows still pending in storage follow,
	 * updated both in the provider and through the resolver.
	 */
	public void pauseDeviceTasks(String device) {
		boolean hasRecord = false;

		ContentValues cv = new ContentValues();
		cv.put("status", DmTransferManager.STATUS_WAITTING_USER);
		// Live uploads for the device are cancelled and marked stopped so their closing callbacks
		// do not overwrite status 12.
		for (UploadRecord record : pendingItems) {
			if (record.device.equals(device)) {
				record.stopped = true;
				transferProvider.enqueueUpdate(cv, record.getUri());
				HttpConnection connection = (HttpConnection) record.payload;
				if (connection != null) {
					connection.cancel();
				}
			}
		}

		String selection = "status=? AND device=?";
		String[] args = new String[] {
				Integer.toString(DmTransferManager.STATUS_PENDING),
				device };
		Uri uri = DmTransferManager.UPLOAD_CONTENT_URI;

		Cursor c = getResolver().query(uri, new String[] { "_id" },
				selection, args, null);
		if (c != null) {
			hasRecord = c.getCount() > 0;
			try {
				int columnId = c.getColumnIndex("_id");
				LinkedList<Integer> ids = new LinkedList<Integer>();
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					ids.add((int) c.getLong(columnId));
				}
				transferProvider.batchUpdate(ids, cv);
			} catch (Exception ex) {
			} finally {
				c.close();
			}
		}
		if (hasRecord) {
			getResolver().update(uri, cv, selection, args);
		}
	}

	public synchronized void stopFileDaemon() {
		if (daemon != null) {
			daemon.stop();
		}
		daemon = null;
	}

	/**
	 * Cancels uploads by row id in three steps. Each id with a live record is stopped, its
	 * connection is cancelled, and one cancel command with the record's key goes to its device.
	 * Other ids are looked up in IN lists built by chunkQuotedValues with limit 100, and each row
	 * whose status is not 0 gets a cancel command with its _key. Finally, every given id's row is
	 * deleted in the same chunked form and the tasks are removed from the provider. Commands are
	 * sent only when sendMessage is true, and the result is always true.
	 */
	public boolean cancelTasks(int[] ids, boolean sendMessage) {
		// collect ids
		Set<Integer> idSet = new HashSet<Integer>();
		// query uploading records
		for (int i = 0; i < ids.length; i++) {
			UploadRecord found = null;
			// The scan does not stop at the first match, so every live record with the id is
			// cancelled, and found ends as the last one.
			for (UploadRecord record : pendingItems) {
				if (record.handleId == ids[i]) {
					found = record;
					record.stopped = true;
					HttpConnection connection = (HttpConnection) record.payload;
					if (connection != null) {
						connection.cancel();
					}
				}
			}
			if (found != null) {
				ControlMessage txc = new ControlMessage(0);
				txc.setCommand(2,
						DmZapyaSDK.getDeviceId(), found.keyId);
				txc.setTitle(found.title);
				if (sendMessage) {
					DmZapyaSDK sdk = DmZapyaSDK.getWeakInstance();
					if (sdk != null) {
						sdk.sendMessage(txc.toJson(), found.device);
					}
				}
			} else {
				idSet.add(ids[i]);
			}
		}
		// query database record
		if (idSet.size() > 0) {
			String[] cols = new String[] {
					"_id",
					"_key",
					"device" };
			String[] chunks = DownloadUtils.chunkQuotedValues(idSet, 100);

			for (int k = 0; k < chunks.length; k++) {
				String selection = "status!=0 AND _id IN (" + chunks[k] + ")";
				DebugLog.logDebug("DmFileHostingService", "sql=" + selection);
				Uri uri = DmTransferManager.UPLOAD_CONTENT_URI;
				Cursor c = getResolver().query(uri, cols, selection, null, null);
				if (c != null) {
					try {
						c.moveToFirst();
						int columnUrl = c
								.getColumnIndex("_key");
						int columnDevice = c
								.getColumnIndex("device");
						// One ControlMessage is reused, and setCommand rewrites the key for each
						// row before it is serialized.
						ControlMessage txc = new ControlMessage(0);
						for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
							String url = c.getString(columnUrl);
							String device = c.getString(columnDevice);
							txc.setCommand(2,
									DmZapyaSDK.getDeviceId(), url);
							if (sendMessage) {
								DmZapyaSDK sdk = DmZapyaSDK.getWeakInstance();
								if (sdk != null) {
									sdk.sendMessage(txc.toJson(), device);
								}
							}
						}
					} finally {
						c.close();
					}
				}
			}
		}
		// The set is refilled with all ids, live ones included, so the delete covers every row
		// passed in.
		idSet.clear();
		if (ids.length > 0) {
			for (int id : ids) {
				idSet.add(id);
			}

			String[] chunks = DownloadUtils.chunkQuotedValues(idSet, 100);
			for (int k = 0; k < chunks.length; k++) {
				getResolver().delete(DmTransferManager.UPLOAD_CONTENT_URI,
						"_id IN (" + chunks[k] + ")", null);
			}
		}
		transferProvider.deleteTasks(ids);

		return true;
	}
}
