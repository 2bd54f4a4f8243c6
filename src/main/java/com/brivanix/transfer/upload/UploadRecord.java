/*
 * Mutable upload row as read from or written to the upload content provider. getUri builds the row
 * URI from handleId on first call and caches it, so handleId must be set before that call; later
 * changes to handleId are not reflected. Equality and hashing use only logKey, so two records with
 * different handles but the same logKey count as equal.
 */
package com.brivanix.transfer.upload;

import android.content.ContentUris;
import android.net.Uri;

import com.brivanix.transfer.api.DmTransferItem;
import com.brivanix.transfer.api.DmTransferManager;

public class UploadRecord {
    public long handleId;
    public long logKey;
    public String keyId;
    public long escapeTime;
    public long sizeBytes;
    public String title;
    public String device;
    public String category;
    public int status;
    public DmTransferItem item;
    public Uri uri;
    public Object payload;
    public boolean stopped;
    public int crewCount;
    public long lastUpdate;
    public long threadId;

    public Uri getUri() {
        if (uri != null)
            return uri;
        return uri = ContentUris.withAppendedId(DmTransferManager.UPLOAD_CONTENT_URI, handleId);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null)
            return false;
        if (getClass() != object.getClass())
            return false;
        UploadRecord other = (UploadRecord) object;
        if (logKey != other.logKey)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit logKey into 32 bits; logKey 5 gives 31 + 5 = 36.
        result = prime * result + (int) (logKey ^ (logKey >>> 32));
        return result;
    }

}
