/*
 * Runs downloads end to end under Robolectric through a DmTransferManager from TransferHarness.
 * The sources are a pushed file and folder from the harness's sender, a URL served by the JDK's
 * HttpServer, and a raw-socket server that stalls halfway so the test can stop, resume with a
 * Range request and remove a task. Each test queues a DmDownloadTask, takes its row id from the
 * task's listener, and polls the download content provider until the row reaches the expected
 * status. EndListener feeds reportedBytes and the ended latch.
 */
package com.brivanix.transfer.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.brivanix.transfer.api.DmDownloadTask;
import com.brivanix.transfer.api.DmPushedFileMessage;
import com.brivanix.transfer.api.DmTransferCmd;
import com.brivanix.transfer.api.DmTransferItem;
import com.brivanix.transfer.api.DmTransferManager;
import com.brivanix.transfer.upload.TransferHarness;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DmTransferManager manager;
	private final CountDownLatch ended = new CountDownLatch(1);
	/**
	 * Written by listener callbacks and read in the test thread's polling loop, hence volatile.
	 */
	private volatile long reportedBytes;

	@Before
	public void setUp() throws Exception {
		manager = TransferHarness.start();
		manager.registerTransferListener(new EndListener());
	}

	@After
	public void tearDown() throws Exception {
		TransferHarness.stop();
	}

	/** Hears the progress and the download thread ends that ManifestReader waits for. */
	private class EndListener implements DmTransferManager.TransferListener {
		public void transferNewTask(DmTransferItem item) {}
		public void transferTaskUpdate(int id, ContentValues values) {
			if (values.containsKey("currentbytes")) {
				reportedBytes = values.getAsLong("currentbytes");
			}
		}
		public void transferTasksUpdate(DmTransferManager.BatchUpdateData data) {}
		public void transferTaskDeleted(int[] ids) {}
		public void transferRegisterDone() {}
		public void downloadThreadStart(DmTransferItem item) {}
		public void downloadThreadEnd(DmTransferItem item) {
			ended.countDown();
		}
		public void transferTaskActivated(DmTransferItem item) {}
		public void transferTasksActivated(List<DmTransferItem> items) {}
	}

	private long download(DmDownloadTask task, File dir) throws Exception {
		final long[] id = {-1};
		final CountDownLatch added = new CountDownLatch(1);
		task.setPath(dir.getAbsolutePath());
		// The id is stored before the latch counts down, so after await returns the test thread
		// reads the row id this listener set.
		task.setListener((rowId, uri) -> {
			id[0] = rowId;
			added.countDown();
		});
		// download must accept the task, and the row must exist within 10 s, or the test fails
		// before using the id.
		assertTrue(manager.download(task));
		assertTrue(added.await(10, TimeUnit.SECONDS));
		return id[0];
	}

	private static ContentValues row(long id) {
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				DmTransferManager.DOWNLOAD_CONTENT_URI, null, "_id=" + id, null, null)) {
			// A query with no matching row returns null, so a caller's getAs call on the result
			// would fail.
			if (c == null || !c.moveToFirst()) {
				return null;
			}
			ContentValues values = new ContentValues();
			android.database.DatabaseUtils.cursorRowToContentValues(c, values);
			return values;
		}
	}

	@Test
	public void fetchesPushedFileIntoDownloadFolder() throws Exception {
		File source = TransferHarness.writeFile(new File(tmp.getRoot(), "send/photo 1.jpg"), 300000);
		DmDownloadTask task = new DmDownloadTask(new DmPushedFileMessage(
				TransferHarness.push(source.getAbsolutePath())));
		File dir = tmp.newFolder("received");
		long id = download(task, dir);

		assertTrue(TransferHarness.waitFor(DmTransferManager.DOWNLOAD_CONTENT_URI, "_id=" + id + " AND status=0"));
		ContentValues values = row(id);
		assertEquals(300000L, (long) values.getAsLong("currentbytes"));
		assertEquals(300000L, (long) values.getAsLong("totalbytes"));
		File target = new File(dir, "photo 1.jpg");
		assertEquals(target.getAbsolutePath(), values.getAsString("path"));
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(target.toPath()));
		// The thread end is awaited only after the row is done; the latch counts one end.
		assertTrue(ended.await(10, TimeUnit.SECONDS));
		// the sender's upload row saw the whole file go out
		assertTrue(TransferHarness.waitFor(DmTransferManager.UPLOAD_CONTENT_URI, "status=0 AND currentbytes=300000"));
	}

	@Test
	public void fetchesDirectoryThroughLocalTask() throws Exception {
		// Two files, one in a subfolder: the row's currentbytes must be their sum, 70000 + 5000 =
		// 75000, and the tree must be rebuilt under the target folder.
		File album = tmp.newFolder("send", "album");
		File a = TransferHarness.writeFile(new File(album, "a.jpg"), 70000);
		File b = TransferHarness.writeFile(new File(album, "trip/b.jpg"), 5000);
		DmDownloadTask task = new DmDownloadTask(new DmPushedFileMessage(
				TransferHarness.push(album.getAbsolutePath())));
		File dir = tmp.newFolder("received");
		long id = download(task, dir);

		assertTrue(TransferHarness.waitFor(DmTransferManager.DOWNLOAD_CONTENT_URI, "_id=" + id + " AND status=0"));
		assertEquals(75000L, (long) row(id).getAsLong("currentbytes"));
		assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(dir, "album/a.jpg").toPath()));
		assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(dir, "album/trip/b.jpg").toPath()));
	}

	@Test
	public void fetchesABodyOfUnknownLengthFromAUrlWithAQuery() throws Exception {
		byte[] data = new byte[100000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i % 253);
		}
		// the JDK's server chunks a body of unknown length when the request allows it
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/f", exchange -> {
			// Only a request whose raw query is exactly k=1 gets the body, so a client that drops
			// the query gets 404 and the test fails.
			boolean found = "k=1".equals(exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(found ? 200 : 404, found ? 0 : -1);
			if (found) {
				exchange.getResponseBody().write(data);
			}
			exchange.close();
		});
		server.start();
		try {
			DmDownloadTask task = new DmDownloadTask();
			task.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/f/notes.bin?k=1");
			// The response gives no length, so the task's size comes from here.
			task.setFileSize(data.length);
			task.setFrom(null, null, TransferHarness.device);
			long id = download(task, tmp.newFolder("received"));
			assertTrue(TransferHarness.waitFor(DmTransferManager.DOWNLOAD_CONTENT_URI, "_id=" + id + " AND status=0"));
			assertArrayEquals(data, Files.readAllBytes(new File(row(id).getAsString("path")).toPath()));
		} finally {
			server.stop(0);
		}
	}

	/**
	 * A server that sends the first half of its file and then holds the connection until the
	 * test lets it go; a request with a Range gets the rest.
	 */
	private static class SlowServer extends Thread {
		/**
		 * Bound to a free port before the thread starts, so url() is valid as soon as the
		 * constructor returns.
		 */
		final ServerSocket server = new ServerSocket(0);
		final byte[] data;
		final CountDownLatch halfSent = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final List<String> requests = new CopyOnWriteArrayList<>();

		SlowServer(byte[] data) throws Exception {
			this.data = data;
			start();
		}

		String url(String name) {
			return "http://127.0.0.1:" + server.getLocalPort() + "/f/" + name;
		}

		@Override
		public void run() {
			try {
				while (true) {
					try (Socket socket = server.accept()) {
						InputStream in = socket.getInputStream();
						byte[] buf = new byte[2048];
						// One read of up to 2048 bytes is taken as the whole request header.
						String request = new String(buf, 0, in.read(buf), StandardCharsets.UTF_8);
						requests.add(request);
						OutputStream out = socket.getOutputStream();
						int from = 0;
						// With "Range: bytes=200000-" and 400000 bytes, the reply is 206 with
						// Content-Range bytes 200000-399999/400000 and Content-Length 200000.
						java.util.regex.Matcher m = java.util.regex.Pattern.compile("Range: bytes=(\\d+)-").matcher(request);
						if (m.find()) {
							from = Integer.parseInt(m.group(1));
							out.write(("HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + (data.length - 1)
									+ "/" + data.length + "\r\nContent-Length: " + (data.length - from) + "\r\n\r\n").getBytes());
							out.write(data, from, data.length - from);
						} else {
							out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes());
							// The full length is announced but only half is sent; the socket then
							// stays open until release counts down, so the client stalls mid-body.
							out.write(data, 0, data.length / 2);
							out.flush();
							halfSent.countDown();
							release.await();
						}
					} catch (Exception e) {
					}
				}
			} catch (Throwable end) {
			}
		}
	}

	private DmDownloadTask slowTask(SlowServer server, String name) {
		DmDownloadTask task = new DmDownloadTask();
		task.setUrl(server.url(name));
		task.setFileSize(server.data.length);
		task.setFrom(null, null, TransferHarness.device);
		return task;
	}

	private static void command(DmTransferManager manager, int cmd, long id) {
		DmTransferCmd command = new DmTransferCmd();
		command.cmd = cmd;
		// The manager takes int ids, so the row id is narrowed here.
		command.ids = new int[] {(int) id};
		manager.downloadCommand(command);
	}

	@Test
	public void pausesResumesFromTheTempFileAndCancels() throws Exception {
		byte[] data = new byte[400000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i % 251);
		}
		SlowServer server = new SlowServer(data);
		File dir = tmp.newFolder("received");
		try {
			// 400000 bytes, of which the server sends 200000 before stalling.
			long id = download(slowTask(server, "movie.mp4"), dir);
			long until = System.currentTimeMillis() + 10000;
			// Waits up to 10 s for the listener to report the first half, so command 1 arrives
			// while the client is stalled.
			while (reportedBytes < 200000 && System.currentTimeMillis() < until) {
				Thread.sleep(20);
			}
			command(manager, 1, id);
			assertTrue(TransferHarness.waitFor(DmTransferManager.DOWNLOAD_CONTENT_URI, "_id=" + id + " AND status=7"));
			// The held connection is let go only after status 7 is stored, so the kept byte count
			// reflects the stall.
			server.release.countDown();
			long kept = row(id).getAsLong("currentbytes");
			assertEquals(200000L, kept);
			// The temp file beside the target holds exactly the bytes the row reports.
			assertEquals(kept, new File(dir, "movie.mp4.dm").length());

			command(manager, 0, id);
			assertTrue(TransferHarness.waitFor(DmTransferManager.DOWNLOAD_CONTENT_URI, "_id=" + id + " AND status=0"));
			// requests.get(1) is the second request, made by command 0, and it must ask for the
			// rest from byte 200000.
			assertTrue(server.requests.get(1).contains("Range: bytes=200000-"));
			assertArrayEquals(data, Files.readAllBytes(new File(dir, "movie.mp4").toPath()));

			SlowServer second = new SlowServer(data);
			try {
				long other = download(slowTask(second, "song.mp3"), dir);
				assertTrue(second.halfSent.await(10, TimeUnit.SECONDS));
				// After the half has been sent, the pause gives the client time to write part of
				// song.mp3.dm before command 3.
				Thread.sleep(300);
				command(manager, 3, other);
				assertTrue(TransferHarness.waitFor(DmTransferManager.DOWNLOAD_CONTENT_URI, "_id=" + other, true));
				Thread.sleep(300);
				// Another pause lets the manager finish; then neither the temp file nor the target
				// may remain.
				assertFalse(new File(dir, "song.mp3.dm").exists());
				assertFalse(new File(dir, "song.mp3").exists());
			} finally {
				// Releasing and closing in finally keeps a stalled server thread from holding its
				// connection after a failed assertion.
				second.release.countDown();
				second.server.close();
			}
		} finally {
			server.release.countDown();
			server.server.close();
		}
	}
}
