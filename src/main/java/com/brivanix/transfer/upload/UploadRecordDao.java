/*
 * Finds and inserts upload rows through the content resolver at UPLOAD_CONTENT_URI. queryRecord
 * never returns null: a handleId of -1 means no match. findRecord tries four queries in turn and
 * returns the first hit. ensureRecord uses only the strictest query and inserts a row when it
 * finds none, storing the resulting id in task.id.
 */
package com.brivanix.transfer.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.brivanix.sdk.api.DmUserHandle;
import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.transfer.api.DmTransferColumns;
import com.brivanix.transfer.api.DmTransferItem;
import com.brivanix.transfer.api.DmTransferManager;
import com.brivanix.transfer.api.DmTransferUtils;

public class UploadRecordDao {

    public static long findRecordId(Context context, UploadTask task) {
        UploadRecord ur = queryRecord(context, task.info.category, task.device, task.info.id, 1);
        // -1 when no unfinished row matches device, url and category.
        return ur.handleId;
    }

    public static UploadRecord findRecord(Context context, String device, String path, String category) {
        UploadRecord ur;
        // The order is 1, 3, 2, 4: rows not yet successful, matched by exact and then by partial
        // device, are preferred over any-status rows.
        ur = queryRecord(context, category, device, path, 1);
        if (ur.handleId == -1) {
            ur = queryRecord(context, category, device, path, 3);
        } else {
            return ur;
        }
        if (ur.handleId == -1) {
            ur = queryRecord(context, category, device, path, 2);
        } else {
            return ur;
        }
        if (ur.handleId == -1) {
            ur = queryRecord(context, category, device, path, 4);
        } else {
            return ur;
        }
        return ur.handleId == -1 ? null : ur;
    }

    public static UploadRecord queryRecord(Context context, String category, String device,
                                           String path,
            int type) {
        Cursor cursor = null;
        UploadRecord ur = new UploadRecord();
        // Stays -1 unless a row is read below, which callers use as the not-found signal.
        ur.handleId = -1;
        if (type == 1) {
            cursor = context.getContentResolver().query(
                    DmTransferManager.UPLOAD_CONTENT_URI,
                    null,
                    "device=? AND url=? AND category=? AND status!=?",
                    new String[] {
                            device, path, category, Integer.toString(DmTransferManager.STATUS_SUCCESS)
                    }, null);
        } else if (type == 2) {
            cursor = context.getContentResolver().query(
                    DmTransferManager.UPLOAD_CONTENT_URI, null,
                    "device=? AND url=? AND category=?",
                    new String[] {
                            device, path, category
                    }, null);
        } else if (type == 3) {
            // Removes every "null" substring and matches the rest anywhere in the device column,
            // so "nullABC" becomes the pattern "%ABC%". If nothing is left, it returns not-found
            // without querying.
            String strippedDevice = device.replace("null", "");
            if (strippedDevice.length() == 0) {
                return ur;
            }
            // A resolver exception here leaves cursor null, so the result is not-found; type 4 has
            // no such catch.
            try {
                cursor = context.getContentResolver().query(DmTransferManager.UPLOAD_CONTENT_URI,
                        null,
                        "device like ? AND url=? AND category=? AND status!=?",
                        new String[] {
                                "%" + strippedDevice + "%", path, category, Integer.toString(DmTransferManager.STATUS_SUCCESS)
                        }, null);
            } catch (Exception e) {
                // intentionally blank
            }
        } else {
            String strippedDevice = device.replace("null", "");
            if (strippedDevice.length() == 0) {
                return ur;
            }
            cursor = context.getContentResolver().query(DmTransferManager.UPLOAD_CONTENT_URI,
                    null,
                    "device like ? AND url=? AND category=?", new String[] {
                            "%" + strippedDevice + "%", path, category
                    }, null);
        }
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                DmTransferColumns ids = DmTransferColumns.fromCursor(cursor);
                // Only the first matching row is read. Device and category are copied from the
                // arguments, not the row, and getColumnIndexOrThrow throws if the "logkey" column
                // is absent.
                cursor.moveToFirst();
                ur.handleId = cursor.getLong(ids.mHandleId);
                ur.keyId = cursor.getString(ids.mKeyId);
                ur.escapeTime = cursor.getLong(ids.mEscapeTimeId);
                ur.title = cursor.getString(ids.mTitleId);
                ur.device = device;
                ur.category = category;
                ur.status = cursor.getInt(ids.mStatusId);
                ur.logKey = cursor.getLong(cursor.getColumnIndexOrThrow("logkey"));
                ur.item = new DmTransferItem(cursor, ids);
            }
            cursor.close();
        }
        return ur;
    }

    /**
     * Returns true only when an insert ran, even if that insert returned -1. Null task or info
     * leaves id untouched.
     */
    public static boolean ensureRecord(Context context, UploadTask task, DmUserHandle user) {
        boolean added = false;
        if (task != null && task.info != null) {
            // Only unfinished rows count, so a successful earlier upload of the same url leads to
            // a new insert.
            long recordId = findRecordId(context, task);
            if (recordId == -1) {
                task.id = insertRecord(context, task, user);
                added = true;
            } else {
                task.id = recordId;
            }
        }
        return added;
    }

    public static long addRecord(Context context, UploadTask task, DmUserHandle user) {
        // Inserts without a lookup and, unlike ensureRecord, does not set task.id.
        return insertRecord(context, task, user);
    }

    private static long insertRecord(Context context, UploadTask task, DmUserHandle user) {
        ContentValues rec = new ContentValues();
        rec.put("createtime", System.currentTimeMillis());
        rec.put("device", task.device);
        rec.put("category", task.info.category);
        rec.put("url", task.info.id);
        rec.put("path", task.info.path);
        // Both "path" and "_key" hold info.path, while "url" holds info.id.
        rec.put("_key", task.info.path);
        rec.put("currentbytes", 0);
        rec.put("status", DmTransferManager.STATUS_PENDING);
        rec.put("totalbytes", task.info.size);
        rec.put("title", task.info.title);
        rec.put("elapse", 0);
        rec.put("logkey", task.logKey);
        // The thumb defaults to the url; batch directories replace it with task.batchThumb below.
        rec.put("thumb", task.info.id);
        // user is dereferenced here, so it must be non-null; receiver fields come from user and
        // owner fields from DmZapyaSDK.
        rec.put("rece_zid", user.getZapyaUserId());
        rec.put("rece_uid", user.getUUID());
        rec.put("owner_uid", DmZapyaSDK.getUUID());
        rec.put("owner_zid", DmZapyaSDK.getUserId());
        rec.put("owner_zv", DmZapyaSDK.getZapyaVersion());
        rec.put("rece_zv", user.getZapyaVersion());
        rec.put("crew", task.replaceFlag);
        if (!TextUtils.isEmpty(task.info.packageName)) {
            rec.put("apkinfo",
                    DmTransferUtils.makeApkInfo(task.info.versionCode, task.info.versionName, task.info.packageName));
        }
        if (task.name != null) {
            rec.put("name", task.name);
        }
        if (!TextUtils.isEmpty(task.info.type)) {
            // Only type "dir" sets isdir: the batch flag with batch columns when batchCategory is
            // set, otherwise the plain directory flag.
            if (task.info.type.equals("dir")) {
                if (task.batchCategory != null) {
                    rec.put("isdir", DmTransferManager.DIR_FLAG_BATCH);
                    rec.put("bat_total", task.batchTotal);
                    rec.put("bat_cat", task.batchCategory);
                    rec.put("thumb", task.batchThumb);
                    if (task.excCategory != null) {
                        rec.put("exc_cat", task.excCategory);
                    }
                } else {
                    rec.put("isdir", DmTransferManager.DIR_FLAG_DIR);
                }
            }
        }
        Uri uri = context.getContentResolver().insert(DmTransferManager.UPLOAD_CONTENT_URI, rec);
        if (uri != null) {
            // The new row id is the last segment of the returned URI; a null URI gives -1.
            return Long.parseLong(uri.getLastPathSegment());
        }
        return -1;
    }

}
