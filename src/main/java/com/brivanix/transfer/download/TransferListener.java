/*
 * Callbacks through which a download thread persists task rows and per-file records, reports
 * status, and sends control messages to a peer.
 */
package com.brivanix.transfer.download;

import android.content.ContentValues;
import android.net.Uri;

import com.brivanix.transfer.io.ControlMessage;

public interface TransferListener {
	public void updateTask(DownloadItem task);

	/**
	 * LocalTask passes slow true for progress and per-file updates, and false for the path change
	 * it makes before downloading.
	 */
	public void updateTaskValues(DownloadItem task, ContentValues values,
                                 boolean slow);

	/**
	 * @param state 要调整成的状态
	 */
	public void updateTaskStatus(DownloadItem task, int state,
                                 ContentValues values);

	public void sendMessage(ControlMessage msg, String destIp);

	public void insertUri(Uri uri, ContentValues values);

	public void updateFileUri(Uri cidUri, ContentValues values);

	void notifyTask(ThumbItem thumb , boolean done);
}
