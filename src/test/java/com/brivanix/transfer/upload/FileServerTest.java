/*
 * Sends raw HTTP requests to the local file server that TransferHarness starts, and checks status
 * lines, headers and bodies byte for byte. Each file is first offered with TransferHarness.push,
 * and the offer's url gives the request path. Requests carry a User-Agent with the harness device
 * id, because an unknown id gets a 404. The tests cover whole and ranged reads, the /file/ route,
 * unknown ids and requesters, a folder streamed as framed entries, and an app icon served as a PNG
 * thumbnail.
 */
package com.brivanix.transfer.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.brivanix.transfer.download.FileInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		TransferHarness.start();
	}

	@After
	public void tearDown() throws Exception {
		TransferHarness.stop();
	}

	/**
	 * headerEnd gives the offset where the headers stop. head decodes the bytes before it as
	 * UTF-8, and body copies the bytes from there to the end.
	 */
	private static String head(byte[] response) {
		return new String(response, 0, TransferHarness.headerEnd(response), StandardCharsets.UTF_8);
	}

	private static byte[] body(byte[] response) {
		return Arrays.copyOfRange(response, TransferHarness.headerEnd(response), response.length);
	}

	private static String path(JSONObject offer) throws Exception {
		return offer.getString("url").replaceFirst("http://[^/]*", "");
	}

	@Test
	public void servesPushedFileWholeAndFromRange() throws Exception {
		// The space in the name makes sure the server maps the offered url back to this file.
		File file = TransferHarness.writeFile(new File(tmp.getRoot(), "a b.bin"), 100);
		String path = path(TransferHarness.push(file.getAbsolutePath()));
		String agent = "User-Agent: id=" + TransferHarness.device + " \r\n";

		byte[] whole = TransferHarness.get(path, agent);
		assertTrue(head(whole), head(whole).startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(head(whole).contains("Content-Length: 100\r\n"));
		assertArrayEquals(Files.readAllBytes(file.toPath()), body(whole));

		// An open range from 10 on a 100-byte file gives 206 with bytes 10-99, which is 90 bytes
		// of body.
		byte[] part = TransferHarness.get(path, agent + "Range: bytes=10-\r\n");
		assertTrue(head(part), head(part).startsWith("HTTP/1.1 206 Partial Content\r\n"));
		assertTrue(head(part).contains("Content-Range: bytes 10-99/100\r\n"));
		assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(file.toPath()), 10, 100), body(part));

		// A closed range is inclusive at both ends: 20-29 is 10 bytes, matching Content-Length.
		byte[] closed = TransferHarness.get(path, agent + "Range: bytes=20-29\r\n");
		assertTrue(head(closed).contains("Content-Range: bytes 20-29/100\r\n"));
		assertTrue(head(closed).contains("Content-Length: 10\r\n"));
		assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(file.toPath()), 20, 30), body(closed));

		// a suffix range is not served from a negative start: the whole file comes back
		byte[] suffix = TransferHarness.get(path, agent + "Range: bytes=-10\r\n");
		// The request still succeeds, but with status 200 and all 100 bytes.
		assertTrue(head(suffix), head(suffix).startsWith("HTTP/1.1 200 OK\r\n"));
		assertArrayEquals(Files.readAllBytes(file.toPath()), body(suffix));
	}

	@Test
	public void fileRouteServesOfferedFilesOnlyWithinTheRange() throws Exception {
		File file = TransferHarness.writeFile(new File(tmp.getRoot(), "a.bin"), 100);
		TransferHarness.writeFile(new File(tmp.getRoot(), "b.bin"), 100);
		// The same offer is reached through /file/ in place of /fetch/.
		String path = path(TransferHarness.push(file.getAbsolutePath())).replace("/fetch/", "/file/");
		String agent = "User-Agent: id=" + TransferHarness.device + " \r\n";

		byte[] closed = TransferHarness.get(path, agent + "Range: bytes=20-29\r\n");
		assertTrue(head(closed), head(closed).contains("Content-Length: 10\r\n"));
		assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(file.toPath()), 20, 30), body(closed));

		// b.bin is on disk but was never offered, so the server does not serve it.
		byte[] other = TransferHarness.get(path.replace("a.bin", "b.bin"), agent);
		assertTrue(head(other), head(other).startsWith("HTTP/1.1 404 Not Found\r\n"));
	}

	@Test
	public void unknownIdAndUnknownRequesterGet404() throws Exception {
		File file = TransferHarness.writeFile(new File(tmp.getRoot(), "a.bin"), 10);
		String path = path(TransferHarness.push(file.getAbsolutePath()));
		String agent = "User-Agent: id=" + TransferHarness.device + " \r\n";
		// The path holds the file name twice, and swapping both copies gives an id that was never
		// offered.
		byte[] unknown = TransferHarness.get(path.replace("a.bin/a.bin", "b.bin/b.bin"), agent);
		assertTrue(head(unknown), head(unknown).startsWith("HTTP/1.1 404 Not Found\r\n"));
		// A known path asked for by an unknown device id is refused the same way.
		byte[] stranger = TransferHarness.get(path, "User-Agent: id=NOBODY \r\n");
		assertTrue(head(stranger).startsWith("HTTP/1.1 404 Not Found\r\n"));
	}

	@Test
	public void servesDirectoryAsFramedStream() throws Exception {
		File dir = tmp.newFolder("album");
		File a = TransferHarness.writeFile(new File(dir, "a.bin"), 30);
		File b = TransferHarness.writeFile(new File(dir, "sub/b.bin"), 20);
		JSONObject offer = TransferHarness.push(dir.getAbsolutePath());
		assertEquals("dir", offer.getString("subtype"));

		// The fileseq and downloader_version headers ask for the framed folder stream, and the
		// server answers with uploader_version 2.
		byte[] response = TransferHarness.get(path(offer), "User-Agent: id=" + TransferHarness.device
				+ " \r\nfileseq: 1\r\ndownloader_version: 2\r\n");
		// This status line is "200 ok " in lower case with a trailing space, unlike the file
		// responses, and the exact form is asserted.
		assertTrue(head(response), head(response).startsWith("HTTP/1.1 200 ok \r\nuploader_version: 2\r\n"));
		ByteArrayInputStream in = new ByteArrayInputStream(body(response));
		int files = 0;
		while (true) {
			FileInfo info = new FileInfo();
			// Each entry starts with a FileInfo header read from the stream. A file header is
			// followed by fileLength bytes of content, a folder header by nothing, and a dir-end
			// header closes the stream.
			info.readFrom(in);
			if (info.isDirEnd) {
				break;
			}
			if (info.isDir) {
				// Names are relative to the offered folder and start with a slash. The only
				// subfolder is /sub.
				assertEquals("/sub", info.fileName);
				continue;
			}
			// Dropping the leading slash resolves the name against the offered folder to find the
			// source file.
			File source = new File(dir, info.fileName.substring(1));
			byte[] data = new byte[(int) info.fileLength];
			assertEquals(data.length, in.read(data));
			assertArrayEquals(Files.readAllBytes(source.toPath()), data);
			assertTrue(info.pid > 0);
			files++;
		}
		// Only a.bin and sub/b.bin are counted as files. The /sub entry is skipped.
		assertEquals(2, files);
		// Nothing may follow the end marker.
		assertEquals(0, in.available());
	}

	@Test
	public void servesAppIconAsThumbnail() throws Exception {
		PackageInfo app = new PackageInfo();
		app.packageName = "com.example.game";
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = app.packageName;
		// A platform drawable serves as the installed app's icon, which the server renders as a
		// PNG.
		app.applicationInfo.icon = android.R.drawable.ic_menu_camera;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
		// This thumbnail request sends no User-Agent.
		byte[] response = TransferHarness.get("/media/db/thumb/app/com.example.game/game.png", "");
		assertTrue(head(response), head(response).startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(head(response).contains("Content-Type: image/png\r\n"));
		byte[] png = body(response);
		assertTrue(png.length > 8);
		// A PNG starts with the signature byte 0x89 followed by "PNG".
		assertEquals((byte) 0x89, png[0]);
		assertEquals('P', png[1]);
	}
}
