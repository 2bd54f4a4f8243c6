/*
 * Exposes the transfer database through a ContentProvider whose URIs, under the package name plus
 * ".transfer", select downloads, uploads, cloud uploads, push messages, traffic counters,
 * per-device details and batlog rows. Each call matches the URI and builds a WHERE clause with
 * SelectionBuilder from the caller's selection plus any id and direction implied by the URI. It
 * then runs the statement on the DatabaseHelper database and notifies observers of the affected
 * content URIs. Deleting transfer records takes two stages: a delete first hides a row from one
 * view by setting logstatus, and the row is only removed once it is deleted from the other view as
 * well. onCreate fills the URI matcher, the notification URI arrays and the database helper that
 * every other call uses.
 */
package com.brivanix.transfer.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.transfer.api.DmTransferManager;

import java.util.ArrayList;
import java.util.List;

public class DmTransferProvider extends ContentProvider {

    private static final int TRANSFERS = 1;
    private static final int TRANSFER_ID = 2;
    private static final int DOWNLOADS = 3;
    private static final int DOWNLOAD_ID = 4;
    private static final int UPLOADS = 5;
    private static final int UPLOAD_ID = 6;
    private static final int TRAFFIC = 7;
    private static final int MESSAGES = 8;
    private static final int MESSAGE_ID = 9;
    private static final int ACTIVE_LOGS = 10;
    private static final int DETAILS = 11;
    private static final int DETAIL_ID = 12;
    private static final int BATLOGS = 13;
    private static final int BATLOG_ID = 14;
    private static final int CLOUD_UPLOADS = 15;
    private static final int CLOUD_UPLOAD_ID = 16;
    private static final int ACTIVE_LOGS_ID = 17;

    /**
     * Notification targets for each kind of change; they hold only Uri.EMPTY until onCreate
     * replaces them with the DmTransferManager content URIs. Downloads and uploads also notify the
     * shared transfer URI.
     */
    private static Uri[] downloadNotifyUris = new Uri[] { Uri.EMPTY };
    private static Uri[] uploadNotifyUris = new Uri[] { Uri.EMPTY };
    private static Uri[] pushNotifyUris = new Uri[] { Uri.EMPTY };

    private static Uri[] cloudNotifyUris = new Uri[] { Uri.EMPTY };

    /**
     * Filled once by initUriMatcher; until then every match returns NO_MATCH.
     */
    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper dbHelper = null;
    private boolean urisInitialized = false;

    /**
     * Empty values skip the update and return 0, because SQLiteDatabase.update rejects an empty
     * set of columns; callers still send their change notification afterwards.
     */
    private int updateRows(Uri uri, ContentValues values, String where, String[] whereArgs, int matchType, String table) {
        int count = 0;
        if (values.size() > 0) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            SelectionBuilder selection = buildSelection(uri, where, whereArgs, matchType);
            count = database.update(table, values, selection.getSelection(), selection.getSelectionArgs());
        }
        return count;
    }

    /**
     * Handles delete for download, upload and cloud URIs. Rows already at logstatus 2, which are
     * hidden from the log view, are deleted outright. The remaining matches get logstatus 1, which
     * queryTransfers filters out. The copy of the selection is taken before the two logstatus
     * conditions are appended, so each statement carries only its own condition. The result is the
     * number of deleted rows plus the number of hidden rows.
     */
    private int archiveTransfers(Uri uri, String where, String[] whereArgs, int matchType) {
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        SelectionBuilder whereBuilder = buildSelection(uri, where, whereArgs, matchType);
        SelectionBuilder deleteArg = new SelectionBuilder(whereBuilder);
        deleteArg.appendWhere("logstatus=?", new Integer[] { 2 });
        whereBuilder.appendWhere("logstatus!=?", new Integer[] { 2 });
        int delCount = database.delete("transfer", deleteArg.getSelection(), deleteArg.getSelectionArgs());
        ContentValues values = new ContentValues();
        values.put("logstatus", 1);
        int count = database.update("transfer", values, whereBuilder.getSelection(), whereBuilder.getSelectionArgs());
        count += delCount;
        if (matchType == DOWNLOADS || matchType == DOWNLOAD_ID) {
            notifyTransferChanged(uri, matchType, 0);
        } else if (matchType == UPLOADS || matchType == UPLOAD_ID) {
            notifyTransferChanged(uri, matchType, 1);
        }

        return count;
    }

    /**
     * Used for messages only: deletes the matching rows outright and notifies the push URI.
     */
    private int deleteRows(Uri uri, String where, String[] whereArgs, int matchType, String table) {
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        SelectionBuilder whereBuilder = buildSelection(uri, where, whereArgs, matchType);
        int count = database.delete(table, whereBuilder.getSelection(), whereBuilder.getSelectionArgs());
        notifyItemChanged(uri, matchType);
        return count;
    }

    private Cursor queryMessages(Uri uri, String[] projection, String where, String[] whereArgs, String sortorder,
            int matchType) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // 根据query条件构注SelectionArgs
        SelectionBuilder selection = buildSelection(uri, where, whereArgs, matchType);
        Cursor cursor = database.query("msg", projection, selection.getSelection(),
                selection.getSelectionArgs(), null, null, sortorder);
        if (cursor != null) {
            cursor = new ProviderCursor(this, cursor);
        }
        return cursor;
    }

    /**
     * The cursor is registered on the traffic content URI, so the notifications sent by
     * resetTraffic and updateTraffic reach it.
     */
    private Cursor queryTraffic(String[] projection) {
        SQLiteDatabase database = this.dbHelper.getReadableDatabase();
        Cursor cursor = database.query("traffic", projection, null, null, null, null, null);
        if (null != cursor) {
            cursor = new ProviderCursor(this, cursor);
        }
        if (cursor != null) {
            Context context = this.getContext();
            cursor.setNotificationUri(context.getContentResolver(), DmTransferManager.TRAFFIC_CONTENT_URI);
        }
        return cursor;
    }

    /**
     * Returns the id from URIs of the form kind/#; it is only called for match types whose pattern
     * has a second segment.
     */
    private String getSecondPathSegment(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        return pathSegments.get(1);
    }

    /**
     * Registers every URI pattern once. # matches only a numeric segment, so the ids later passed
     * to Long.parseLong are digits. getType also calls this.
     */
    private void initUriMatcher() {
        if (!urisInitialized) {
            DmTransferManager.init(getContext());
            String authority = getContext().getPackageName() + ".transfer";
            uriMatcher.addURI(authority, "transfer", TRANSFERS);
            uriMatcher.addURI(authority, "transfer/#", TRANSFER_ID);
            uriMatcher.addURI(authority, "download", DOWNLOADS);
            uriMatcher.addURI(authority, "download/#", DOWNLOAD_ID);
            uriMatcher.addURI(authority, "upload", UPLOADS);
            uriMatcher.addURI(authority, "upload/#", UPLOAD_ID);
            uriMatcher.addURI(authority, "traffic", TRAFFIC);
            uriMatcher.addURI(authority, "push", MESSAGES);
            uriMatcher.addURI(authority, "push/#", MESSAGE_ID);
            uriMatcher.addURI(authority, "logs", ACTIVE_LOGS);
            uriMatcher.addURI(authority, "logs/#", ACTIVE_LOGS_ID);
            uriMatcher.addURI(authority, "detail", DETAILS);
            uriMatcher.addURI(authority, "detail/#", DETAIL_ID);
            uriMatcher.addURI(authority, "batlog", BATLOGS);
            uriMatcher.addURI(authority, "batlog/#", BATLOG_ID);
            uriMatcher.addURI(authority, "cloud_upload", CLOUD_UPLOADS);
            uriMatcher.addURI(authority, "cloud_upload/#", CLOUD_UPLOAD_ID);
            urisInitialized = true;
        }
    }

    /**
     * Throws IllegalArgumentException unless url, totalbytes and category are all present.
     */
    private void checkRequiredValues(ContentValues values) {
        if (!values.containsKey("url") || !values.containsKey("totalbytes")
                || !values.containsKey("category")) {
            throw new IllegalArgumentException("ContentValues loss ");
        }
    }

    /**
     * Combines the caller's clause first, then the id from the path, then the direction implied by
     * the URI kind, each in parentheses and joined with AND. For download/5 with where "status=?"
     * and args {"8"}, the result is "(status=?) AND (_id = ?) AND (direction = ?)" with args ["8",
     * "5", "0"]. Plain transfer, log and detail URIs get no direction filter.
     */
    private SelectionBuilder buildSelection(Uri uri, String where, String[] whereArgs, int matchType) {
        SelectionBuilder selection = new SelectionBuilder();
        selection.appendWhere(where, whereArgs);

        if (matchType == TRANSFER_ID || matchType == DOWNLOAD_ID || matchType == UPLOAD_ID || matchType == DETAIL_ID
                || matchType == CLOUD_UPLOAD_ID || matchType == ACTIVE_LOGS_ID) {
            selection.appendWhere("_id = ?", new String[] { getSecondPathSegment(uri) });
        } else if (matchType == BATLOG_ID) {
            selection.appendWhere("cid = ?", new String[] { getSecondPathSegment(uri) });
        } else if (matchType == MESSAGE_ID) {
            selection.appendWhere("_id = ?", new String[] { getSecondPathSegment(uri) });
        }

        if (matchType == DOWNLOAD_ID || matchType == DOWNLOADS) {
            selection.appendWhere("direction = ?", new Integer[] { 0 });
        } else if (matchType == UPLOAD_ID || matchType == UPLOADS) {
            selection.appendWhere("direction = ?", new Integer[] { 1 });
        } else if (matchType == CLOUD_UPLOAD_ID || matchType == CLOUD_UPLOADS) {
            selection.appendWhere("direction = ?", new Integer[] { 3 });
        }
        return selection;
    }

    /**
     * Message URIs notify the push URI, with the id appended for a single message, and
     * CLOUD_UPLOADS notifies the cloud URI. Other match types leave the array null, so nothing is
     * sent.
     */
    private void notifyItemChanged(Uri uri, int matchType) {
        Uri[] notifyUris = null;
        Long id = null;
        if (matchType == MESSAGE_ID || matchType == CLOUD_UPLOAD_ID) {
            id = Long.parseLong(getSecondPathSegment(uri));
        }
        if (matchType == MESSAGES || matchType == MESSAGE_ID) {
            notifyUris = pushNotifyUris;
        } else if (matchType == CLOUD_UPLOADS) {
            notifyUris = cloudNotifyUris;
        }
        notifyUris(notifyUris, id);
    }

    /**
     * Picks the URI set by direction (0 download, 1 upload, 3 cloud) and, for single-item URIs,
     * appends the id to each URI. For example, download/5 notifies DOWNLOAD_CONTENT_URI/5 and
     * TRANSFER_CONTENT_URI/5.
     */
    private void notifyTransferChanged(Uri uri, int matchType, int direction) {
        Uri[] notifyUris = null;
        Long id = null;
        if (matchType == DOWNLOAD_ID || matchType == UPLOAD_ID || matchType == TRANSFER_ID || matchType == CLOUD_UPLOAD_ID) {
            id = Long.parseLong(getSecondPathSegment(uri));
        }
        if (direction == 0) {
            notifyUris = downloadNotifyUris;
        } else if (direction == 1) {
            notifyUris = uploadNotifyUris;
        } else if (direction == 3) {
            notifyUris = cloudNotifyUris;
        }
        notifyUris(notifyUris, id);
    }

    private void notifyUris(Uri[] notifyUris, Long id) {
        if (notifyUris != null) {
            for (Uri u : notifyUris) {
                if (id != null) {
                    u = ContentUris.withAppendedId(u, id);
                }
                getContext().getContentResolver().notifyChange(u, null);
            }
        }
    }

    /**
     * Handles delete for the log URIs, mirroring archiveTransfers with the roles swapped. Rows
     * already hidden from the transfer views (logstatus 1) are deleted, and the rest get logstatus
     * 2, which queryActiveTransfers filters out. A row at logstatus 0 deleted through download/5
     * becomes 1, and a later delete through logs/5 removes it. Setting logstatus 2 on a directory
     * row also fires the del_log_1 trigger, which clears its batlog entries. No change
     * notification is sent here.
     */
    private int archiveFinished(Uri uri, String where, String[] whereArgs, int matchType) {
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        SelectionBuilder whereBuilder = buildSelection(uri, where, whereArgs, matchType);
        SelectionBuilder deleteArg = new SelectionBuilder(whereBuilder);
        deleteArg.appendWhere("logstatus=?", new Integer[] { 1 });
        whereBuilder.appendWhere("logstatus!=?", new Integer[] { 1 });
        int delCount = database.delete("transfer", deleteArg.getSelection(), deleteArg.getSelectionArgs());
        ContentValues values = new ContentValues();
        values.put("logstatus", 2);
        int count = database.update("transfer", values, whereBuilder.getSelection(), whereBuilder.getSelectionArgs());
        count += delCount;
        return count;
    }

    /**
     * Builds the insert from a copy, so the caller's ContentValues stay unchanged. createtime,
     * currentbytes (-1), direction (0) and elapse (0) are always overwritten; net, status (8),
     * title and thumbcache get defaults only when they are absent.
     */
    private long insertTransfer(ContentValues values) {
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        checkRequiredValues(values);
        ContentValues insertValues = new ContentValues(values);
        if (!values.containsKey("net")) {
            insertValues.put("net", 0);
        }
        if (!values.containsKey("category")) {
            insertValues.put("category", "");
        }

        insertValues.put("createtime", System.currentTimeMillis());
        if (!values.containsKey("totalbytes")) {
            insertValues.put("totalbytes", -1);
        }
        insertValues.put("currentbytes", -1);
        if (!values.containsKey("status")) {
            insertValues.put("status", 8);
        }
        insertValues.put("direction", 0);
        if (!values.containsKey("title")) {
            insertValues.put("title", "");
        }
        insertValues.put("elapse", 0);
        if (!values.containsKey("thumbcache")) {
            insertValues.put("thumbcache", "");
        }
        return database.insert("transfer", null, insertValues);
    }

    private Cursor queryTransfers(Uri uri, String[] projection, String where, String[] whereArgs, String sortorder,
            int matchType) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // 根据query条件构注SelectionArgs
        SelectionBuilder selection = buildSelection(uri, where, whereArgs, matchType);
        // Hides rows archived by a delete on a transfer URI (logstatus 1).
        selection.appendWhere("logstatus!=?", new Integer[] { 1 });
        Cursor cursor = database.query("transfer", projection, selection.getSelection(), selection
                .getSelectionArgs(), null, null, sortorder);
        if (cursor != null) {
            cursor = new ProviderCursor(this, cursor);
        }
        return cursor;
    }

    /**
     * Clears every per-device detail row, zeroes the counters of all traffic rows and stamps the
     * reset time; it always returns 0 rather than a row count.
     */
    private int resetTraffic() {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.delete("detail", null, null);
        ContentValues values = new ContentValues();
        values.put("m_tx", 0);
        values.put("m_rx", 0);
        values.put("w_tx", 0);
        values.put("w_rx", 0);
        values.put("h_tx", 0);
        values.put("h_rx", 0);
        values.put("time", System.currentTimeMillis());
        database.update("traffic", values, null, null);
        getContext().getContentResolver().notifyChange(DmTransferManager.TRAFFIC_CONTENT_URI, null);
        return 0;
    }

    private Cursor queryActiveTransfers(Uri uri, String[] projection, String where, String[] whereArgs, String sortorder,
            int matchType) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SelectionBuilder selection = buildSelection(uri, where, whereArgs, matchType);
        // Hides rows archived through the log URIs (logstatus 2).
        selection.appendWhere("logstatus!=?", new Integer[] { 2 });
        Cursor cursor = database.query("transfer", projection, selection.getSelection(),
                selection.getSelectionArgs(), null, null, sortorder);
        if (cursor != null) {
            cursor = new ProviderCursor(this, cursor);
        }
        return cursor;
    }

    private void checkUploadValues(ContentValues values) {
    }

    /**
     * Writes direction 1, net 0 and the creation time straight into the caller's ContentValues
     * before inserting.
     */
    private long insertUpload(ContentValues values) {
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        checkUploadValues(values);
        values.put("direction", 1);
        values.put("net", 0);
        values.put("createtime", System.currentTimeMillis());
        return database.insert("transfer", null, values);
    }

    /**
     * Detail rows hold the per-device insert and completion counts kept up to date by the transfer
     * triggers.
     */
    private Cursor queryDetail(Uri uri, String[] projection, String where, String[] whereArgs, String sortorder,
            int matchType) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SelectionBuilder selection = buildSelection(uri, where, whereArgs, matchType);
        Cursor cursor = database.query("detail", projection, selection.getSelection(),
                selection.getSelectionArgs(), null, null, sortorder);
        if (cursor != null) {
            cursor = new ProviderCursor(this, cursor);
        }
        return cursor;
    }

    /**
     * Marks the row as a cloud upload (direction 3, cloud 1) in the caller's ContentValues. These
     * rows share the transfer table and are found again through the direction filter in
     * buildSelection.
     */
    private long insertCloudUpload(ContentValues values) {
        SQLiteDatabase database = this.dbHelper.getWritableDatabase();
        checkUploadValues(values);
        values.put("direction", 3);
        values.put("cloud", 1);
        values.put("createtime", System.currentTimeMillis());
        return database.insert("transfer", null, values);
    }

    private Cursor queryBatlog(Uri uri, String[] projection, String where, String[] whereArgs, String sortorder,
            int matchType) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        SelectionBuilder selection = buildSelection(uri, where, whereArgs, matchType);
        Cursor cursor = database.query("batlog", projection, selection.getSelection(),
                selection.getSelectionArgs(), null, null, sortorder);
        if (cursor != null) {
            cursor = new ProviderCursor(this, cursor);
        }
        return cursor;
    }

    private long insertMsg(ContentValues values) {
        return dbHelper.getWritableDatabase().insert("msg", null, values);
    }

    /**
     * Because of batlog's conflict clause on cid, this insert replaces any existing row with the
     * same cid.
     */
    private long insertBatlog(ContentValues values) {
        return dbHelper.getWritableDatabase().insert("batlog", null, values);
    }

    /**
     * Adds each supplied counter to its stored value in a single UPDATE with no WHERE, so every
     * traffic row, normally the one seeded row, is incremented. Columns are appended in a fixed
     * order, each with a matching argument. For example, values {m_rx=100, w_tx=50} give "UPDATE
     * traffic SET m_rx=m_rx+?, w_tx=w_tx+?" with args ["100", "50"]. When none of the six keys is
     * present, nothing runs, 0 is returned and no notification is sent.
     */
    private int updateTraffic(ContentValues values) {
        int count = 0;
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        String[] args = new String[6];
        String setClause = "";
        int argCount = 0;
        if (values.getAsLong("m_rx") != null) {
            setClause = setClause + "m_rx=m_rx+?";
            args[argCount] = values.getAsLong("m_rx").toString();
            argCount++;
        }
        if (values.getAsLong("m_tx") != null) {
            if (setClause.length() > 0) {
                setClause = setClause + ", ";
            }
            setClause = setClause + "m_tx=m_tx+?";
            args[argCount] = values.getAsLong("m_tx").toString();
            argCount++;
        }
        if (values.getAsLong("w_tx") != null) {
            if (setClause.length() > 0) {
                setClause = setClause + ", ";
            }
            setClause = setClause + "w_tx=w_tx+?";
            args[argCount] = values.getAsLong("w_tx").toString();
            argCount++;
        }
        if (values.getAsLong("w_rx") != null) {
            if (setClause.length() > 0) {
                setClause = setClause + ", ";
            }
            setClause = setClause + "w_rx=w_rx+?";
            args[argCount] = values.getAsLong("w_rx").toString();
            argCount++;
        }
        if (values.getAsLong("h_tx") != null) {
            if (setClause.length() > 0) {
                setClause = setClause + ", ";
            }
            setClause = setClause + "h_tx=h_tx+?";
            args[argCount] = values.getAsLong("h_tx").toString();
            argCount++;
        }
        if (values.getAsLong("h_rx") != null) {
            if (setClause.length() > 0) {
                setClause = setClause + ", ";
            }
            setClause = setClause + "h_rx=h_rx+?";
            args[argCount] = values.getAsLong("h_rx").toString();
            argCount++;
        }
        if (setClause.length() != 0) {
            String sql = "UPDATE traffic SET " + setClause;
            // The six-slot array holds one slot per counter column; only the first argCount slots
            // are copied, so the bound arguments match the placeholders.
            String[] sqlArgs = new String[argCount];
            for (int i = 0; i < argCount; i++) {
                sqlArgs[i] = args[i];
            }
            SQLiteStatement statement = database.compileStatement(sql);
            statement.bindAllArgsAsStrings(sqlArgs);
            count = statement.executeUpdateDelete();
            statement.close();
            getContext().getContentResolver().notifyChange(DmTransferManager.TRAFFIC_CONTENT_URI, null);
        }
        return count;
    }

    /**
     * Runs every operation in one transaction. The base implementation dispatches each operation
     * to insert, update or delete, which use the same database. If any operation throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back every change.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] result = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    private void checkReady() {
    }

    /**
     * Plain transfer URIs are rejected, so callers must name a direction. Transfer and log URIs
     * archive rows through logstatus instead of removing them at once, and the traffic URI resets
     * the counters instead of deleting rows.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int result = 0;
        int matchType = uriMatcher.match(uri);
        switch (matchType) {
            case TRANSFERS:
            case TRANSFER_ID:
                throw new UnsupportedOperationException("used TRANSFERS URI to delete is forbidden!!! ");
            case UPLOADS:
            case UPLOAD_ID:
            case DOWNLOADS:
            case CLOUD_UPLOADS:
            case CLOUD_UPLOAD_ID:
            case DOWNLOAD_ID:
                result = archiveTransfers(uri, where, whereArgs, matchType);
                break;
            case MESSAGES:
            case MESSAGE_ID:
                result = deleteRows(uri, where, whereArgs, matchType, "msg");
                break;
            case ACTIVE_LOGS: {
                result = archiveFinished(uri, where, whereArgs, matchType);
                break;
            }
            case TRAFFIC:
                result = resetTraffic();
                return result;
            case ACTIVE_LOGS_ID: {
                result = archiveFinished(uri, where, whereArgs, matchType);
                break;
            }
            default:
                throw new UnsupportedOperationException("Cannot delete URI: " + uri);
        }
        return result;
    }

    /**
     * Only makes sure the URI matcher is set up; no MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        initUriMatcher();
        return null;
    }

    /**
     * Returns null when the database insert fails (-1); otherwise it returns the request URI with
     * the new row id appended. Batlog inserts send no notification, messages notify the push URI,
     * and transfers notify by direction.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkReady();
        long result = -1;
        int matchType = uriMatcher.match(uri);
        int direction = 0;
        switch (matchType) {
            case DOWNLOADS:
                result = insertTransfer(values);
                break;
            case UPLOADS:
                result = insertUpload(values);
                direction = 1;
                break;
            case CLOUD_UPLOADS:
                result = insertCloudUpload(values);
                direction = 3;
                break;
            case MESSAGES:
                result = insertMsg(values);
                break;
            case BATLOGS:
                result = insertBatlog(values);
                break;
            default:
                throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
        }
        if (result == -1) {
            return null;
        } else if (matchType == BATLOGS) {
            return ContentUris.withAppendedId(uri, result);
        } else if (matchType == MESSAGES || matchType == MESSAGE_ID) {
            notifyItemChanged(uri, matchType);
            return ContentUris.withAppendedId(uri, result);
        } else {
            notifyTransferChanged(uri, matchType, direction);
            return ContentUris.withAppendedId(uri, result);
        }
    }

    /**
     * Returns true without opening the database; DatabaseHelper creates or upgrades it on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    @Override
    public boolean onCreate() {
        initUriMatcher();
        downloadNotifyUris = new Uri[] { DmTransferManager.DOWNLOAD_CONTENT_URI, DmTransferManager.TRANSFER_CONTENT_URI };
        uploadNotifyUris = new Uri[] { DmTransferManager.UPLOAD_CONTENT_URI, DmTransferManager.TRANSFER_CONTENT_URI };
        pushNotifyUris = new Uri[] { DmTransferManager.PUSH_CONTENT_URI };
        cloudNotifyUris = new Uri[] { DmTransferManager.CLOUD_UPLOAD_CONTENT_URI };

        this.dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Traffic and batlog queries return early, so their cursors keep the notification URI set by
     * queryTraffic or none at all; other cursors watch the request URI. Any exception is logged
     * and the cursor built so far, possibly null, is returned; an unknown URI yields null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String orderBy) {
        Cursor cursor = null;
        try {
            int match = uriMatcher.match(uri);
            if (match == TRAFFIC) {
                return queryTraffic(projection);
            } else if (match == BATLOGS || match == BATLOG_ID) {
                return queryBatlog(uri, projection, where, whereArgs, orderBy, match);
            }
            if (match != UriMatcher.NO_MATCH) {
                if (match == DOWNLOADS || match == DOWNLOAD_ID || match == UPLOADS || match == UPLOAD_ID
                        || match == TRANSFERS || match == TRANSFER_ID || match == CLOUD_UPLOADS || match == CLOUD_UPLOAD_ID) {
                    cursor = queryTransfers(uri, projection, where, whereArgs, orderBy, match);
                } else if (match == MESSAGES || match == MESSAGE_ID) {
                    cursor = queryMessages(uri, projection, where, whereArgs, orderBy, match);
                } else if (match == ACTIVE_LOGS || match == ACTIVE_LOGS_ID) {
                    cursor = queryActiveTransfers(uri, projection, where, whereArgs, orderBy, match);
                } else if (match == DETAILS || match == DETAIL_ID) {
                    cursor = queryDetail(uri, projection, where, whereArgs, orderBy, match);
                }
            }
            if (cursor == null) {
                return cursor;
            }
            cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
        } catch (Exception e) {
            DebugLog.logError("DmTransferProvider", "query error :", e);
        }
        return cursor;
    }

    /**
     * Transfer and message updates notify observers even when no row changed. Traffic updates
     * notify inside updateTraffic, and batlog updates notify nobody.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        checkReady();
        int result = 0;
        int matchType = uriMatcher.match(uri);
        switch (matchType) {
            case DOWNLOADS:
            case DOWNLOAD_ID:
                result = this.updateRows(uri, values, where, whereArgs, matchType, "transfer");
                notifyTransferChanged(uri, matchType, 0);
                break;
            // 上传表
            case UPLOADS:
            case UPLOAD_ID:
                result = this.updateRows(uri, values, where, whereArgs, matchType, "transfer");
                notifyTransferChanged(uri, matchType, 1);
                break;
            case CLOUD_UPLOADS:
            case CLOUD_UPLOAD_ID:
                result = this.updateRows(uri, values, where, whereArgs, matchType, "transfer");
                notifyTransferChanged(uri, matchType, 3);
                break;
            case MESSAGES:
            case MESSAGE_ID:
                result = this.updateRows(uri, values, where, whereArgs, matchType, "msg");
                notifyItemChanged(uri, matchType);
                break;
            case TRAFFIC:
                result = this.updateTraffic(values);
                break;
            case BATLOGS:
            case BATLOG_ID:
                result = this.updateRows(uri, values, where, whereArgs, matchType, "batlog");
                break;
            default:
                throw new UnsupportedOperationException("Cannot update URI: " + uri);
        }
        return result;
    }
}
