package com.brivanix.transfer.upload;

import com.brivanix.transfer.io.PushTaskFactory.PushTaskInfo;

/**
 * One offered upload: the peer it goes to, the item (info) and, for batches, the batch totals.
 * id is the upload row's id, -1 when the insert failed.
 */
public class UploadTask {
	/** The receiving device's id and its display name. */
	public String device;
	public String name;
	/** Sent to the peer as "extra". */
	public String extra;

	public long id = -1;
	public PushTaskInfo info;

	public int batchTotal;
	public String batchCategory;
	public String batchThumb;
	public String batchTitle;
	public String excCategory;

	/** The row's crew column. */
	public int replaceFlag;
	public String logKey;

	public UploadTask(String device, String name, String extra) {
		this.device = device;
		this.name = name;
		this.extra = extra;
		logKey = "" + System.currentTimeMillis();
	}
}
