/*
 * A row is built either empty or from a cursor through DmTransferColumns indexes. update then
 * keeps it in step with later writes: it applies a ContentValues set field by field and reports
 * whether any value differed. deleteFile and deleteTemp remove what the local path points at on
 * disk, which is the finished file and its partial copy with ".dm" appended.
 */
package com.brivanix.transfer.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

/**
 * One row of the transfer table in memory. Fields map to the columns DatabaseHelper creates.
 */
public class DmTransferItem {
    public int _id;
    public String mDevice;
    public String mName;
    public int mDirection;
    public long mCreateTime;
    public int mNetwork;
    public String mUrl;
    public String mThumbUrl;
    public String mCategory;
    public String mLocalPath;
    public long mTotalBytes;
    public long mCurrentBytes;
    public int mStatus;
    public String mTitle;
    public String mThumbPath;
    public int mCloud;
    public int mDirFlag;
    public int mDirCurFileIndex;
    public String mApkInfo;
    public int mBatTotal;
    public String mBatCategory;
    public String mExcCategory;
    // 0 while an APK may still be rewritten, 2 after
    public int channelRewrite;

    public DmTransferItem() {
    }

    /**
     * Copies 23 columns. Key, elapse time, MD5, priority, thumb flag and batch current bytes stay
     * unread, so those fields do not exist on this object.
     */
    public DmTransferItem(Cursor cursor, DmTransferColumns columns) {
        _id = cursor.getInt(columns.mHandleId);
        mDevice = cursor.getString(columns.mDeviceId);
        mName = cursor.getString(columns.mNameId);
        mDirection = cursor.getInt(columns.mDirectionId);
        mCreateTime = cursor.getLong(columns.mCreateTimeId);
        mNetwork = cursor.getInt(columns.mNetworkId);
        mUrl = cursor.getString(columns.mUrlId);
        mThumbUrl = cursor.getString(columns.mThumbUrlId);
        mCategory = cursor.getString(columns.mCategoryId);
        mLocalPath = cursor.getString(columns.mLocalPathId);
        mTotalBytes = cursor.getLong(columns.mTotalBytesId);
        mCurrentBytes = cursor.getLong(columns.mCurrentBytesId);
        mStatus = cursor.getInt(columns.mStatusId);
        mTitle = cursor.getString(columns.mTitleId);
        mThumbPath = cursor.getString(columns.mThumbPathId);
        mCloud = cursor.getInt(columns.mCloudId);
        mDirFlag = cursor.getInt(columns.mDirFlagId);
        mDirCurFileIndex = cursor.getInt(columns.mDirCurFileIndexId);
        mApkInfo = cursor.getString(columns.mApkInfoId);
        mBatTotal = cursor.getInt(columns.mBatTotalId);
        mBatCategory = cursor.getString(columns.mBatCategoryId);
        mExcCategory = cursor.getString(columns.mExcCategoryId);
        channelRewrite = cursor.getInt(columns.mChannelRewriteId);
    }

    /**
     * Copies the known columns found in values; returns true when any field changed.
     */
    public boolean update(ContentValues values) {
        // Combined with |=, so once any key changes a field the result stays true, whatever the
        // keys after it do.
        boolean changed = false;
        // An empty values set skips the loop and returns false.
        for (String key : values.keySet()) {
            // Keys with no case, such as COLUMN_ID, COLUMN_KEY or COLUMN_MD5, fall to default.
            // They are ignored and never set changed.
            switch (key) {
                case DmTransferManager.COLUMN_OPPOSIDE_DEVICE:
                    // Java evaluates the first argument before the assignment in the second, so
                    // the old value is compared with the new one while the field is overwritten.
                    // For example, mDevice "a" with value "b" gives true and leaves "b".
                    // TextUtils.equals treats two nulls as equal.
                    changed |= !TextUtils.equals(mDevice, mDevice = values.getAsString(key));
                    break;
                case DmTransferManager.COLUMN_OPPOSIDE_NAME:
                    changed |= !TextUtils.equals(mName, mName = values.getAsString(key));
                    break;
                case DmTransferManager.COLUMN_DIRECTION:
                    // For int and long columns the key must carry a non-null value that converts,
                    // because the Integer from getAsInteger is unboxed and a null throws
                    // NullPointerException.
                    changed |= mDirection != (mDirection = values.getAsInteger(key));
                    break;
                case DmTransferManager.COLUMN_CREATE_TIME:
                    // Compared by value after unboxing: mCreateTime 100 with value 100 adds
                    // nothing, while value 200 adds true and stores 200.
                    changed |= mCreateTime != (mCreateTime = values.getAsLong(key));
                    break;
                case DmTransferManager.COLUMN_NETWORK:
                    changed |= mNetwork != (mNetwork = values.getAsInteger(key));
                    break;
                case DmTransferManager.COLUMN_URL:
                    changed |= !TextUtils.equals(mUrl, mUrl = values.getAsString(key));
                    break;
                case DmTransferManager.COLUMN_THUMBURL:
                    changed |= !TextUtils.equals(mThumbUrl, mThumbUrl = values.getAsString(key));
                    break;
                case DmTransferManager.COLUMN_CATEGORY:
                    changed |= !TextUtils.equals(mCategory, mCategory = values.getAsString(key));
                    break;
                case DmTransferManager.COLUMN_LOCALPATH:
                    changed |= !TextUtils.equals(mLocalPath, mLocalPath = values.getAsString(key));
                    break;
                case DmTransferManager.COLUMN_TOTAL_BYTES:
                    changed |= mTotalBytes != (mTotalBytes = values.getAsLong(key));
                    break;
                case DmTransferManager.COLUMN_CURRENT_BYTES:
                    changed |= mCurrentBytes != (mCurrentBytes = values.getAsLong(key));
                    break;
                case DmTransferManager.COLUMN_STATUS:
                    changed |= mStatus != (mStatus = values.getAsInteger(key));
                    break;
                case DmTransferManager.COLUMN_FILE_TITLE:
                    changed |= !TextUtils.equals(mTitle, mTitle = values.getAsString(key));
                    break;
                case DmTransferManager.COLUMN_THUMBPATH:
                    changed |= !TextUtils.equals(mThumbPath, mThumbPath = values.getAsString(key));
                    break;
                case DmTransferManager.COLUMN_CLOUD_FLAG:
                    changed |= mCloud != (mCloud = values.getAsInteger(key));
                    break;
                case DmTransferManager.COLUMN_DIR_FLAG:
                    changed |= mDirFlag != (mDirFlag = values.getAsInteger(key));
                    break;
                case DmTransferManager.COLUMN_DIR_CURRENT_FILE_INT:
                    changed |= mDirCurFileIndex != (mDirCurFileIndex = values.getAsInteger(key));
                    break;
                case DmTransferManager.COLUMN_APK_INFO:
                    changed |= !TextUtils.equals(mApkInfo, mApkInfo = values.getAsString(key));
                    break;
                case DmTransferManager.COLUMN_DIR_BATCH_TOTAL:
                    changed |= mBatTotal != (mBatTotal = values.getAsInteger(key));
                    break;
                case DmTransferManager.COLUMN_DIR_BATCH_CATEGORY:
                    changed |= !TextUtils.equals(mBatCategory, mBatCategory = values.getAsString(key));
                    break;
                case DmTransferManager.COLUMN_EXCHANGE_CATEGORY:
                    changed |= !TextUtils.equals(mExcCategory, mExcCategory = values.getAsString(key));
                    break;
                case DmTransferManager.COLUMN_CHANNEL_REWRITE:
                    // Written as 0 or 2 like the other columns, so a change between those values
                    // also counts.
                    changed |= channelRewrite != (channelRewrite = values.getAsInteger(key));
                    break;
                default:
                    break;
            }
        }
        // Only the in-memory fields change; this method writes nothing to the database.
        return changed;
    }

    /**
     * Deletes the partial ".dm" file of this task.
     */
    public void deleteTemp() {
        // A null path means there is no file to remove, so nothing happens; the result of delete
        // is not checked.
        if (mLocalPath != null) {
            // For mLocalPath "/sd/a.mp3" the partial file is "/sd/a.mp3.dm".
            DmCompatibleFile.fromPath(mLocalPath + ".dm").delete();
        }
    }

    /**
     * Deletes the downloaded file and its partial ".dm" file.
     */
    public void deleteFile() {
        if (mLocalPath != null) {
            // The finished file is removed first. The partial file is still tried even when the
            // first delete finds nothing.
            DmCompatibleFile.fromPath(mLocalPath).delete();
            deleteTemp();
        }
    }
}
