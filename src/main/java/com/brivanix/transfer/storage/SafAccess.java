/*
 * canWrite needs both the write URI permission and a document row whose COLUMN_FLAGS allow
 * writing. A null uri, a missing permission, a null cursor and an empty cursor each give false.
 * delete wraps DocumentsContract.deleteDocument and returns false for a null uri or a
 * FileNotFoundException.
 */
package com.brivanix.transfer.storage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Write checks and deletes on documents of a granted tree.
 */
class SafAccess {

    /**
     * True when the tree is granted for writing and the document accepts writes or new children.
     */
    static boolean canWrite(Context context, Uri uri) {
        if (uri == null || context.checkCallingOrSelfUriPermission(uri,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { DocumentsContract.Document.COLUMN_FLAGS }, null, null, null);
        if (cursor == null) {
            return false;
        }
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            int flags = cursor.getInt(0);
            // Either bit is enough: a directory with only FLAG_DIR_SUPPORTS_CREATE passes, and so
            // does a file with only FLAG_SUPPORTS_WRITE.
            return (flags & (DocumentsContract.Document.FLAG_SUPPORTS_WRITE
                    | DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE)) != 0;
        } finally {
            cursor.close();
        }
    }

    static boolean delete(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            // Other exceptions from the provider are not caught here and reach the caller.
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (java.io.FileNotFoundException e) {
            return false;
        }
    }
}
