/*
 * fromCursor looks up every column once with getColumnIndexOrThrow and keeps the indexes in public
 * fields, and DmTransferItem's cursor constructor then reads each row through them. Each lookup
 * throws IllegalArgumentException when a name is missing. A cursor must therefore carry all 29
 * columns, so a projection that leaves one out fails here, before any row is read. The indexes
 * hold only for cursors with the same column layout.
 */
package com.brivanix.transfer.api;

import android.database.Cursor;

/**
 * Column indexes of a transfer cursor, resolved once by name so rows can be read by index.
 */
public class DmTransferColumns {
    public int mHandleId;
    public int mDeviceId;
    public int mNameId;
    public int mDirectionId;
    public int mCreateTimeId;
    public int mNetworkId;
    /**
     * The key, elapse time, MD5, priority, thumb flag and batch current bytes indexes are resolved
     * here but not read by DmTransferItem's constructor, so the cursor still needs those columns.
     */
    public int mKeyId;
    public int mUrlId;
    public int mThumbUrlId;
    public int mCategoryId;
    public int mLocalPathId;
    public int mTotalBytesId;
    public int mCurrentBytesId;
    public int mStatusId;
    public int mEscapeTimeId;
    public int mTitleId;
    public int mMD5Id;
    public int mThumbPathId;
    public int mCloudId;
    public int mPriorityId;
    public int mThumbFlagId;
    public int mDirFlagId;
    public int mDirCurFileIndexId;
    public int mBatchCurrentBytes;
    public int mApkInfoId;
    public int mBatTotalId;
    public int mBatCategoryId;
    public int mExcCategoryId;
    public int mChannelRewriteId;

    /**
     * Build once per cursor and reuse the result for every row. A cursor with a different
     * projection can put the same names at other positions, so it needs its own call.
     */
    public static DmTransferColumns fromCursor(Cursor cursor) {
        DmTransferColumns columns = new DmTransferColumns();
        columns.mHandleId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_ID);
        columns.mDeviceId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_OPPOSIDE_DEVICE);
        columns.mNameId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_OPPOSIDE_NAME);
        columns.mDirectionId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_DIRECTION);
        columns.mCreateTimeId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_CREATE_TIME);
        columns.mNetworkId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_NETWORK);
        columns.mKeyId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_KEY);
        columns.mUrlId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_URL);
        columns.mThumbUrlId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_THUMBURL);
        columns.mCategoryId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_CATEGORY);
        columns.mLocalPathId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_LOCALPATH);
        columns.mTotalBytesId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_TOTAL_BYTES);
        columns.mCurrentBytesId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_CURRENT_BYTES);
        columns.mStatusId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_STATUS);
        // mEscapeTimeId holds the COLUMN_ELAPSE_TIME index.
        columns.mEscapeTimeId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_ELAPSE_TIME);
        columns.mTitleId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_FILE_TITLE);
        columns.mMD5Id = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_MD5);
        columns.mThumbPathId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_THUMBPATH);
        columns.mCloudId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_CLOUD_FLAG);
        columns.mPriorityId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_PRIORITY);
        columns.mThumbFlagId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_THUMB_FLAG);
        columns.mDirFlagId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_DIR_FLAG);
        columns.mDirCurFileIndexId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_DIR_CURRENT_FILE_INT);
        // mBatchCurrentBytes has no Id suffix but is an index too, the one of
        // COLUMN_DIR_CURRENT_FILE_CURRENT_BYTES.
        columns.mBatchCurrentBytes = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_DIR_CURRENT_FILE_CURRENT_BYTES);
        columns.mApkInfoId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_APK_INFO);
        columns.mBatTotalId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_DIR_BATCH_TOTAL);
        columns.mBatCategoryId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_DIR_BATCH_CATEGORY);
        columns.mExcCategoryId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_EXCHANGE_CATEGORY);
        columns.mChannelRewriteId = cursor.getColumnIndexOrThrow(DmTransferManager.COLUMN_CHANNEL_REWRITE);
        // Every field is set once fromCursor returns, because any missing column throws before
        // this point.
        return columns;
    }
}
