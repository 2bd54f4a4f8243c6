/*
 * Checks that a DmPushMessage survives its string form. It then turns a pushed file offer in JSON
 * into a DmPushedFileMessage, stores it as a download row through the content resolver, and reads
 * it back as a DmTransferItem whose fields, update rule and temp-file removal are checked.
 */
package com.brivanix.transfer.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DmPushMessageRoundTripTest {

    @Test
    public void pushMessageSurvivesItsJson() {
        DmPushMessage msg = new DmPushMessage("folder", "/sdcard/a b", "{\"json_msg_type\":10}", "title");
        // The string constructor parses what toString wrote; equality and the title show no field
        // is lost, even with a space in the path and JSON in the payload.
        DmPushMessage back = new DmPushMessage(msg.toString());
        assertEquals(msg, back);
        assertEquals("title", back.getTitle());
        assertFalse(back.isBatch());
    }

    @Test
    public void pushedOfferBecomesAStoredDownloadItem() throws Exception {
        JSONObject offer = new JSONObject()
                .put("url", "http://127.0.0.1:9876/media/db/fetch/app/com.x/x%3A1.apk")
                .put("size", 5).put("category", "app").put("title", "x.apk")
                .put("pkg_name", "com.x").put("version", "1.0").put("ver_code", 3)
                .put("owner", "D9").put("crew", 2);
        DmPushedFileMessage file = new DmPushedFileMessage(offer);
        assertEquals(DmPushedFileMessage.APP, file.getFileType());
        assertEquals("APK:(3)[1.0]{com.x}", file.apkInfo);

        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        DmDownloadTask task = new DmDownloadTask(file);
        task.setPath(dir.getAbsolutePath());
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(DmTransferManager.DOWNLOAD_CONTENT_URI, task.toContentValues());
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        DmTransferItem item;
        try {
            cursor.moveToFirst();
            item = new DmTransferItem(cursor, DmTransferColumns.fromCursor(cursor));
        } finally {
            cursor.close();
        }
        assertEquals("D9", item.mDevice);
        assertEquals("x.apk", item.mTitle);
        // the url's file name loses the ':' that file names may not hold
        assertEquals(new File(dir, "x_1.apk").getAbsolutePath(), item.mLocalPath);
        assertEquals(3, DmTransferUtils.getVersionCodeFromApkInfo(item.mApkInfo));
        // The offer's crew value of 2 arrives as channelRewrite.
        assertEquals(2, item.channelRewrite);

        ContentValues values = new ContentValues();
        values.put("status", item.mStatus);
        // update returns false when the given status equals the item's own, and true once
        // currentbytes differs, after which the item holds 4.
        assertFalse(item.update(values));
        values.put("currentbytes", 4L);
        assertTrue(item.update(values));
        assertEquals(4L, item.mCurrentBytes);

        // The partial download lives beside the target with a ".dm" suffix; deleteTemp must remove
        // it.
        File partial = new File(item.mLocalPath + ".dm");
        assertTrue(partial.createNewFile());
        item.deleteTemp();
        assertFalse(partial.exists());
    }
}
