package com.brivanix.transfer.api;

import android.net.Uri;

public interface DmDownloadTask$NewTaskListener {
	/**
	 * Called by doListener with the id and Uri passed to it.
	 */
	public void newTaskResult(long id, Uri uri);
}
