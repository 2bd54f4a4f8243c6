/*
 * Represents one download entry read from a transfer database cursor row, adding progress,
 * checksum and control state to the base transfer item. startTransfer resets that state and starts
 * a worker thread, either DownloadThread or LocalTask, chosen by the direction flag. pause, cancel
 * and stop write a new state code under the item's lock and close the current transferTask, if one
 * is set. sendStatusBroadcast reports the item's status to receivers through a broadcast intent.
 */
package com.brivanix.transfer.download;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.brivanix.transfer.api.DmTransferActions;
import com.brivanix.transfer.api.DmTransferColumns;
import com.brivanix.transfer.api.DmTransferItem;
import com.brivanix.transfer.api.DmTransferManager;
import com.brivanix.transfer.io.DownloadUtils;

public class DownloadItem extends DmTransferItem {

  private Context context;

  public int priority;
  public int thumbFlag;
  public long escapeTime;
  public String md5Hex;
  public byte[] md5;
  public String key;
  public long currentBytes = 0;
  public Uri contentUri;
  // 0 = running, 1 = paused, 4 = stopped, 5 = cancelled
  public int state = 0;
  /**
   * Volatile, so a write from one thread is seen by others; startTransfer sets it to true.
   */
  public volatile boolean started = false;
  /**
   * Null until a worker assigns it; pause, cancel and stop close it while holding the item lock.
   */
  public HttpResponse transferTask;

  public DownloadItem(Context context, Cursor cursor, DmTransferColumns columnsResolved) {
    super(cursor, columnsResolved);
    this.context = context;
    priority = cursor.getInt(columnsResolved.mPriorityId);
    thumbFlag = cursor.getInt(columnsResolved.mThumbFlagId);
    escapeTime = cursor.getLong(columnsResolved.mEscapeTimeId);
    key = cursor.getString(columnsResolved.mKeyId);
    md5 = cursor.getBlob(columnsResolved.mMD5Id);

    currentBytes = cursor.getLong(columnsResolved.mBatchCurrentBytes);
    // Appends the row id to the download content URI, so an item with _id 7 gets a URI ending in
    // /7.
    contentUri = ContentUris.withAppendedId(DmTransferManager.DOWNLOAD_CONTENT_URI, _id);

  }


  public void sendStatusBroadcast(int flag) {
    Intent intent = new Intent();
    intent.setAction(DmTransferActions.TRANSFER_DOWNLOAD_ACTION);
    intent.putExtra("id", _id);
    intent.putExtra("flag", flag);
    intent.putExtra("device", mDevice);
    intent.putExtra("status", mStatus);
    intent.putExtra("category", mCategory);
    intent.putExtra("title", mTitle);
    intent.putExtra("url", mUrl);
    // type: 0 = local network, 1 = cloud, 2 = other
    if (isZapyaNetwork()) {
      intent.putExtra("type", 0);
    } else if (mCloud == 1) {
      intent.putExtra("type", 1);
    } else {
      intent.putExtra("type", 2);
    }
    // Thumbnail path and URL are sent only for items that are not on the local network.
    if (!isZapyaNetwork()) {
      if (mThumbPath != null) {
        intent.putExtra("thumb", mThumbPath);
      }
      if (mThumbUrl != null) {
        intent.putExtra("thumb_url", mThumbUrl);
      }
    }
    // Time, path and md5 are added only when flag is 1 and mStatus is 0.
    if (flag == 1 && mStatus == 0) {
      intent.putExtra("time", escapeTime);
      intent.putExtra("path", mLocalPath);
      intent.putExtra("md5", md5Hex);
    }
    if (mApkInfo != null) {
      intent.putExtra("apk_info", mApkInfo);
    }
    context.sendBroadcast(intent);
  }


  void startTransfer(TransferListener transferListener) {
    // Resets state to 0 and clears the old task before the worker starts, so a state code from an
    // earlier pause, cancel or stop does not carry into the new run.
    state = 0;
    transferTask = null;
    started = true;

    // A direction flag of 1 or 2 starts a LocalTask; any other value starts a DownloadThread.
    if (mDirFlag != 2 && mDirFlag != 1) {
        new DownloadThread(context, this, transferListener).start();
    } else {
        new LocalTask(context, this, transferListener).start();
    }

  }

  public boolean isZapyaNetwork() {
    return DownloadUtils.isZapyaNetwork(mNetwork);
  }

  int getConnectionState() {
    return DownloadUtils.checkNetworkState(mNetwork, mDevice, context);
  }


  public void pause() {
    // Holding the item lock makes the state write and the close of the current task one step for
    // other threads locking this item.
    synchronized (this) {
      state = 1;
      if (transferTask != null) {
        transferTask.close();
      }
    }
  }

  public void cancel() {
    synchronized (this) {
      state = 5;
      if (transferTask != null) {
        transferTask.close();
      }
    }
  }

  public void stop() {
    synchronized (this) {
      state = 4;

      if (transferTask != null) {
        transferTask.close();
      }
    }
  }


  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    DownloadItem other = (DownloadItem) obj;
    // Equality depends only on _id, so two objects built from the same row are equal.
    return _id == other._id;
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit _id into an int by XORing its high and low halves, then adds 31; for
    // example, _id 5 gives 36.
    return 31 + (int) (_id ^ (_id >>> 32));
  }

  public Uri getContentUri() {
    return contentUri;
  }
}
