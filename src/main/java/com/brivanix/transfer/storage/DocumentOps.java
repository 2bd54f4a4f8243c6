/*
 * Thin wrappers that create or rename documents through DocumentsContract with the caller's
 * content resolver. Whatever the platform call throws is rethrown unchecked, so callers need no
 * throws clause.
 */
package com.brivanix.transfer.storage;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

class DocumentOps {

    /**
     * Passing the directory MIME type asks the provider for a folder named displayName under the
     * given document URI.
     */
    public static Uri createDocumentInDirectory(Context context, Uri uri, String displayName) {
        return createDocument(context, uri, "vnd.android.document/directory", displayName);
    }

    public static Uri createDocument(Context context, Uri uri, String mimeType, String displayName) {
        try {
            return DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static Uri renameDocument(Context context, Uri uri, String displayName) {
        try {
            return DocumentsContract.renameDocument(context.getContentResolver(), uri, displayName);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchanged, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
