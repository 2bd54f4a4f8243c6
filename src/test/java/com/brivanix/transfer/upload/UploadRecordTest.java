package com.brivanix.transfer.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.brivanix.transfer.api.DmPushMessage;
import com.brivanix.transfer.api.DmTransferActions;
import com.brivanix.transfer.api.DmTransferItem;
import com.brivanix.transfer.api.DmTransferManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UploadRecordTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DmTransferManager manager;
	private final List<String> heard = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		manager = TransferHarness.start();
		manager.registerTransferListener(new DmTransferManager.TransferListener() {
			public void transferNewTask(DmTransferItem item) {
				heard.add("new " + item._id + " " + item.mStatus);
			}
			public void transferTaskUpdate(int id, ContentValues values) {
				if (values.containsKey("status")) {
					heard.add("status " + id + " " + values.getAsInteger("status"));
				}
			}
			public void transferTasksUpdate(DmTransferManager.BatchUpdateData data) {}
			public void transferTaskDeleted(int[] ids) {}
			public void transferRegisterDone() {}
			public void downloadThreadStart(DmTransferItem item) {}
			public void downloadThreadEnd(DmTransferItem item) {}
			public void transferTaskActivated(DmTransferItem item) {}
			public void transferTasksActivated(List<DmTransferItem> items) {}
		});
	}

	@After
	public void tearDown() throws Exception {
		TransferHarness.stop();
	}

	@Test
	public void pushedRecordReportsProgressAndCompletion() throws Exception {
		File file = TransferHarness.writeFile(new File(tmp.getRoot(), "clip.mp4"), 50000);
		manager.pushToPeer(new DmPushMessage("folder", file.getAbsolutePath(), null), TransferHarness.device);
		long id;
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				DmTransferManager.UPLOAD_CONTENT_URI, null, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			id = c.getLong(c.getColumnIndexOrThrow("_id"));
			assertEquals(TransferHarness.device, c.getString(c.getColumnIndexOrThrow("device")));
			assertEquals(file.getAbsolutePath(), c.getString(c.getColumnIndexOrThrow("_key")));
			assertEquals(8, c.getInt(c.getColumnIndexOrThrow("status")));
			assertEquals(50000, c.getLong(c.getColumnIndexOrThrow("totalbytes")));
		}

		String path = "/media/db/fetch/folder/" + java.net.URLEncoder.encode(file.getAbsolutePath(), "UTF-8") + "/clip.mp4";
		byte[] response = TransferHarness.get(path, "User-Agent: id=" + TransferHarness.device + " \r\n");
		assertEquals(50000, response.length - TransferHarness.headerEnd(response));

		assertTrue(TransferHarness.waitFor(DmTransferManager.UPLOAD_CONTENT_URI,
				"_id=" + id + " AND status=0 AND currentbytes=50000"));
		long until = System.currentTimeMillis() + 10000;
		while (!heard.contains("status " + id + " 0") && System.currentTimeMillis() < until) {
			Thread.sleep(50);
		}
		assertTrue(heard.toString(), heard.contains("new " + id + " 8"));
		assertTrue(heard.toString(), heard.contains("status " + id + " 9"));
		assertTrue(heard.toString(), heard.contains("status " + id + " 0"));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		int[] flags = sent.stream().filter(i -> DmTransferActions.TRANSFER_UPLOAD_ACTION.equals(i.getAction()))
				.mapToInt(i -> i.getIntExtra("flag", -1)).toArray();
		assertArrayEquals(new int[] {0, 1}, flags);
	}
}
