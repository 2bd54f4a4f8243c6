/*
 * Delivers control messages the way the SDK would, as a trans_msg broadcast whose msg extra holds
 * the message JSON, and checks their effect on local transfer rows. TransferHarness.start sets up
 * the manager before each test and stop runs after it. One test checks that a status carrying an
 * MD5 updates the upload row and that a cid-addressed MD5 reaches a folder's batlog row. The other
 * checks that a cancel from either end removes the matching download or upload row.
 */
package com.brivanix.transfer.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.BroadcastDispatcher;
import com.brivanix.transfer.api.DmDownloadTask;
import com.brivanix.transfer.api.DmPushedFileMessage;
import com.brivanix.transfer.api.DmTransferManager;
import com.brivanix.transfer.io.ControlMessage;
import com.brivanix.transfer.provider.CidQueries;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Control messages as the SDK hands them over (trans_msg), in both directions. */
@RunWith(RobolectricTestRunner.class)
public class ControlMessageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DmTransferManager manager;

	@Before
	public void setUp() throws Exception {
		manager = TransferHarness.start();
	}

	@After
	public void tearDown() throws Exception {
		TransferHarness.stop();
	}

	/**
	 * Sends the JSON through the shared dispatcher, then idles the main looper so the registered
	 * receivers have run before deliver returns.
	 */
	private static void deliver(ControlMessage msg) {
		Intent intent = new Intent("trans_msg");
		intent.putExtra("msg", msg.toJson().toString());
		BroadcastDispatcher.getInstance().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusAndMd5ReachTheSender() throws Exception {
		File file = TransferHarness.writeFile(new File(tmp.getRoot(), "a.bin"), 10);
		JSONObject offer = TransferHarness.push(file.getAbsolutePath());
		ControlMessage status = new ControlMessage(1);
		// The status is addressed to this device's own id and keyed by the offer's path, which
		// identifies the upload row it concerns.
		status.setCommandWithParam(3, DmZapyaSDK.getDeviceId(), offer.getString("path"), 0);
		status.payload = "0123456789ABCDEF0123456789ABCDEF";
		deliver(status);
		// The md5 column holds a blob, so the payload string is cast to BLOB for the match.
		// waitFor retries until a row matches.
		assertTrue(TransferHarness.waitFor(DmTransferManager.UPLOAD_CONTENT_URI, "status=0 AND md5=CAST('"
				+ status.payload + "' AS BLOB)"));

		File dir = tmp.newFolder("album");
		TransferHarness.writeFile(new File(dir, "b.bin"), 10);
		TransferHarness.push(dir.getAbsolutePath());
		long cid;
		// Pushing the folder made exactly one batlog row, for its single file, and that row's cid
		// addresses the next message.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				CidQueries.contentUri, new String[] {"cid"}, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			cid = c.getLong(0);
		}
		// This constructor carries a cid and an MD5 instead of a command.
		deliver(new ControlMessage(cid, "FEDCBA9876543210FEDCBA9876543210"));
		// In the batlog table the md5 is compared as plain text.
		assertTrue(TransferHarness.waitFor(CidQueries.contentUri, "md5='FEDCBA9876543210FEDCBA9876543210'"));
	}

	@Test
	public void cancelsReachTheOtherEnd() throws Exception {
		File file = TransferHarness.writeFile(new File(tmp.getRoot(), "a.bin"), 10);
		JSONObject offer = TransferHarness.push(file.getAbsolutePath());
		String key = offer.getString("path");
		DmDownloadTask task = new DmDownloadTask(new DmPushedFileMessage(offer));
		task.setPath(tmp.newFolder("received").getAbsolutePath());
		// With auto start off, the download is only recorded. The wait below is for its row to
		// reach the status it then holds.
		task.setAutoStart(false);
		manager.download(task);
		assertTrue(TransferHarness.waitFor(DmTransferManager.DOWNLOAD_CONTENT_URI, "status=21"));

		// the sender cancels: the receiver drops its download
		ControlMessage fromSender = new ControlMessage(0);
		// The sender's cancel names the harness device and the same path key as the offer.
		fromSender.setCommand(2, TransferHarness.device, key);
		deliver(fromSender);
		assertTrue(TransferHarness.waitFor(DmTransferManager.DOWNLOAD_CONTENT_URI, null, true));

		// the receiver deletes: the sender drops its upload record
		ControlMessage fromReceiver = new ControlMessage(1);
		// The receiver's delete names this device's id with the same key, which reaches the upload
		// side.
		fromReceiver.setCommand(2, DmZapyaSDK.getDeviceId(), key);
		deliver(fromReceiver);
		assertTrue(TransferHarness.waitFor(DmTransferManager.UPLOAD_CONTENT_URI, null, true));
	}
}
