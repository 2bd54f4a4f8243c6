/*
 * Serves one HTTP GET request read from an accepted socket, then closes the connection. handle()
 * wraps the socket output and calls parseRequest(), which reads the request head and fills the
 * route fields (requestType, mediaType, mediaId, byte range, fileseq, client id). A switch then
 * picks one serve method, which writes headers through writeResponseHeaders, writeUploaderHeaders
 * or sendErrorResponse and streams the body with copyRange or copyStream. statusCode is shared
 * state: parsing and each serve step set it to an error, and later steps branch on it. bytesSent
 * and session feed progress reports to the TransferListener, and totalSent is recorded as Wi-Fi or
 * mobile traffic after the socket closes.
 */
package com.brivanix.transfer.upload;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.transfer.api.DmCompatibleFile;
import com.brivanix.transfer.api.DmPackageUtils;
import com.brivanix.transfer.api.DmTransferManager;
import com.brivanix.transfer.download.FileInfo;
import com.brivanix.transfer.io.CountingInputStream;
import com.brivanix.transfer.io.DownloadUtils;
import com.brivanix.transfer.io.RemainingFileInputStream;
import com.brivanix.transfer.provider.CidQueries;
import com.brivanix.transfer.provider.TransferRecord;
import com.brivanix.transfer.provider.TrafficUpdater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class HttpConnection {

	private Socket socket;
	private OutputStream responseOut;
	/**
	 * Second-to-last path segment before the id; the serve methods branch on "video", "image",
	 * "audio", "app", "contact" and "apk", and any other value is treated as a plain path source.
	 */
	public String mediaType;
	/**
	 * URL-decoded id segment of the path, or the local avatar path for the avatar route; depending
	 * on mediaType it is a MediaStore row id, a package name or a filesystem path.
	 */
	public String mediaId;
	private String contentType;
	/**
	 * -1 means no route matched; parseRequest sets 0 to 6 or 100, and handle dispatches on that
	 * value.
	 */
	private int requestType;
	/**
	 * Starts at 200, becomes 206 when a numeric Range start is parsed, and any error value makes
	 * the serve methods send an error response instead of a body.
	 */
	private int statusCode;
	private String statusText;
	private boolean cancelled;
	private static final String TAG = "DmHttpConnection";
	/**
	 * Inclusive byte offsets of the requested range; a rangeEnd of -1 means open-ended and is
	 * filled from the size in writeResponseHeaders.
	 */
	private long rangeStart = 0;
	private long rangeEnd = -1;
	/**
	 * Sequence number of the first file wanted in list mode; rangeStart applies only to the file
	 * with this sequence.
	 */
	private int fileSeq = 0;
	/**
	 * The file-list response is produced only when this is at least 2.
	 */
	private int downloaderVersion = 0;

	/**
	 * Set when a fileseq header arrives, which switches the fetch route from a single item to the
	 * file list.
	 */
	private boolean hasFileSeq;
	private TransferListener listener;
	private Context context;

	/**
	 * Item returned by listener.findItem for this connection; progress is reported only while it
	 * is non-null, and it is cleared after the final report.
	 */
	private Object session;
	/**
	 * Absolute progress position reported to the listener; it starts at rangeStart so resumed
	 * transfers report file offsets rather than bytes sent on this connection.
	 */
	private long bytesSent;
	/**
	 * Counts only bytes written by copyRange and is recorded as traffic in handle after the
	 * connection ends.
	 */
	private long totalSent;
	/**
	 * 0 for Wi-Fi, 1 for any other network or none; it picks the traffic bucket in handle.
	 */
	private int trafficType;

	/**
	 * Value of the "id=" field of the User-Agent header; the file route needs it to find a
	 * matching upload record.
	 */
	public String clientId;

	public HttpConnection(Socket socket, Context context,
			TransferListener listener) {
		this.socket = socket;
		this.totalSent = 0;
		this.requestType = -1;
		this.statusCode = HttpURLConnection.HTTP_OK;
		this.statusText = "OK";
		this.context = context;
		this.cancelled = false;
		this.listener = listener;

		// A null type (no active network) falls into the non-Wi-Fi bucket.
		Integer type = DownloadUtils.getActiveNetworkType(context);
		if (type != null && type.intValue() == ConnectivityManager.TYPE_WIFI) {
			trafficType = 0;
		} else {
			trafficType = 1;
		}
	}

	/**
	 * Returns null for an unreadable file. With an absolute mediaId the name is the path below
	 * mediaId: mediaId "/sdcard/DCIM" and file "/sdcard/DCIM/a.jpg" give "/a.jpg", and mediaId
	 * "/sdcard/DCIM/" gives "a.jpg", to which a separator is prepended. Otherwise the record title
	 * is used.
	 */
	private FileInfo createFileInfo(int seq, TransferRecord record, File file) {
		FileInfo fileInfo = new FileInfo();

		if (!file.canRead()) {
			return null;
		}
		if (file.isDirectory()) {
			fileInfo.isDir = true;
		}
		String filePath = file.getAbsolutePath();
		if (mediaId.startsWith(File.separator)) {
			fileInfo.fileName = filePath.substring(mediaId.length());
			if (!fileInfo.fileName.startsWith(File.separator))
				fileInfo.fileName = File.separator + fileInfo.fileName;
		} else {
			fileInfo.fileName = File.separator + record.title;
		}

		// Only the resumed file is shortened: a 1000-byte file with rangeStart 400 and a matching
		// seq reports 600, which matches the bytes copied after the skip in serveFileList.
		if (fileSeq == seq)
			fileInfo.fileLength = file.length() - rangeStart;
		else
			fileInfo.fileLength = file.length();
		fileInfo.fileSeq = seq;
		fileInfo.timestamp = file.lastModified();

		fileInfo.data = record.json;

		return fileInfo;
	}

	/**
	 * Takes the text from just after paramName up to the next space: "x id=abc y" with "id=" gives
	 * "abc". A missing name, or no space after it, gives null.
	 */
	private String extractParam(String value, String paramName) {
		int start = value.indexOf(paramName);
		if (start >= 0) {
			int end = value.indexOf(" ", start);
			if (end > start) {
				return value.substring(start + paramName.length(), end);
			}
		}
		return null;
	}

	private boolean parseRequest() {
		String headers;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			// Reads in 1024-byte chunks, and a read shorter than the buffer ends the head; a read
			// that exactly fills the buffer goes on reading.
			while ((len = socket.getInputStream().read(buffer)) != -1) {
				os.write(buffer, 0, len);
				if (len < buffer.length) {
					break;
				}
			}
			// Decoded with the platform default charset.
			headers = os.toString();
		} catch (IOException e) {
			statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
			statusText = "Internal Server Error";
			DebugLog.logError(TAG, "Error reading HTTP request header from stream:", e);
			return false;
		}
		// Any other method yields 501, which handle sends through sendErrorResponse when this
		// returns false.
		if (!headers.startsWith("GET ")) {
			DebugLog.logWarn(TAG, "Only GET is supported");
			statusText = "Not Implemented";
			statusCode = HttpURLConnection.HTTP_NOT_IMPLEMENTED;
			return false;
		}
		// Lines are split on "\n" only, so each header keeps its trailing "\r"; the header
		// branches below strip whitespace before parsing numbers.
		String[] lines = headers.split("\n");
		// Drops "GET " and the leading slash and stops at the first space: "GET
		// /media/db/fetch/video/12/a.mp4 HTTP/1.1" gives "media/db/fetch/video/12/a.mp4".
		String requestString = lines[0].substring(4);
		String media;
		int requestEnd = requestString.indexOf(' ');
		if (requestEnd != -1) {
			media = requestString.substring(1, requestEnd);
		} else {
			DebugLog.logWarn(TAG, "Illegal GET " + requestString);
			return false;
		}
		for (int i = 0; i < lines.length; i++) {
			String header = lines[i];
			// "bytes=100-199" sets rangeEnd 199, then rangeStart 100 and status 206; "bytes=100-"
			// leaves rangeEnd at -1 so the end is filled from the size later. An unparsable end is
			// ignored and the current rangeEnd kept.
			if (header.startsWith("Range: bytes=")) {
				header = header.substring("Range: bytes=".length()).replaceAll(
						"\\s", "");
				int rangeDiv = header.indexOf('-');
				if (rangeDiv > 0) {
					String rangeEndString = header.substring(rangeDiv + 1);
					String rangeStartString = header
							.substring(0, rangeDiv);
					try {
						if (!TextUtils.isEmpty(rangeEndString)) {
							rangeEnd = Long.parseLong(rangeEndString);
						}
					} catch (Exception e) {
					}
					header = rangeStartString;
				}
				// a range without a start (a suffix) or with a malformed start is ignored, and the
				// whole file is sent
				if (header.matches("\\d{1,18}")) {
					statusCode = HttpURLConnection.HTTP_PARTIAL;
					rangeStart = Long.parseLong(header);
				}
			}
			if (header.startsWith("User-Agent: ")) {
				clientId = extractParam(header.substring("User-Agent: "
						.length()), "id=");
			}
			// Whitespace, including the trailing "\r", is removed before parsing.
			if (header.startsWith("fileseq: ")) {
				fileSeq = Integer.parseInt(header.substring("fileseq: ".length())
						.replaceAll("\\s", ""));
				hasFileSeq = true;
			}
			if (header.startsWith("downloader_version:")) {
				downloaderVersion = Integer
						.parseInt(header.substring(
								"downloader_version:".length()).replaceAll(
								"\\s", ""));
			}
		}

		// A slash after the first character selects the nested media/db routes; names with no such
		// slash go to the single-name routes below.
		int firstSlash = media.indexOf('/');

		// Tracing "media/db/fetch/video/12/a.mp4" from the right: the name is "a.mp4", the id
		// "12", the type "video" and the prefix "media/db/fetch". The type slash must lie beyond
		// the first slash, and only the listed prefixes set requestType.
		if (firstSlash > 0) {
			int nameSlash = media.lastIndexOf('/');
			if (nameSlash > firstSlash) {
				int idSlash = media.lastIndexOf('/', nameSlash - 1);
				if (idSlash > firstSlash) {
					int typeSlash = media.lastIndexOf('/', idSlash - 1);
					if (typeSlash > firstSlash) {
						// path layout: <prefix>/<type>/<id>/<name>
						String path = media.substring(0, typeSlash);
						mediaType = media.substring(typeSlash + 1, idSlash);

						// UTF-8 is always supported, so the raw segment is a fallback that is not
						// reached in practice.
						try {
							mediaId = URLDecoder.decode(
									media.substring(idSlash + 1, nameSlash), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							mediaId = media.substring(idSlash + 1, nameSlash);
						}
						if (path.equalsIgnoreCase("media/db/thumb")) {
							// Only the last segment is checked; serveThumbnail reads the flag for
							// video thumbnails.
							if (media.substring(media.lastIndexOf('/') + 1)
									.toLowerCase().contains(".flv")) {
								isFlv = true;
							}
							requestType = 0;
						} else if (path
								.equalsIgnoreCase("media/db/fetch")) {
							requestType = 1;
						} else if (path
								.equalsIgnoreCase("media/db/asset")) {
							requestType = 3;
						} else if (path
								.equalsIgnoreCase("media/db/play")) {
							requestType = 5;
						} else if (path
								.equalsIgnoreCase("media/db/file")) {
							requestType = 6;
						} else if (path
								.equalsIgnoreCase("media/db/zero")) {
							requestType = 2;
						}
					}
				}
			}
			if (requestType == -1) {
				statusCode = HttpURLConnection.HTTP_NOT_FOUND;
				statusText = "Not Found";
				return false;
			}
		} else {
			// An empty path is the index page; rangeStart is reset so the page is always sent from
			// the beginning.
			if (media.length() == 0) {
				media = "index.html";
				requestType = 4;
				rangeStart = 0;
			} else if (media.equalsIgnoreCase("kuaiya.apk")) {
				requestType = 2;
			} else if (media.equalsIgnoreCase("avatar.jpg")) {
				// The avatar route serves this path through serveFile, where type 100 bypasses the
				// upload-record check.
				mediaId = DmTransferManager.getLocalAvatarPath();
				requestType = 100;
			} else {
				statusCode = HttpURLConnection.HTTP_NOT_FOUND;
				statusText = "Not Found";
				return false;
			}

		}
		// The default applies when there is no extension or it is not listed. The extension comes
		// from the last dot of the whole media string, so the index page's "index.html" gives
		// text/html.
		contentType = "video/*";
		int extStart = media.lastIndexOf('.');
		if (extStart > 0 && extStart != media.length() - 1) {
			String ext = media.substring(extStart + 1);
			if (ext.equalsIgnoreCase("3gp")) {
				contentType = "video/3gpp";
			} else if (ext.equalsIgnoreCase("mp4")) {
				contentType = "video/mp4";
			} else if (ext.equalsIgnoreCase("jpg")) {
				contentType = "image/jpeg";
			} else if (ext.equalsIgnoreCase("gif")) {
				contentType = "image/gif";
			} else if (ext.equalsIgnoreCase("png")) {
				contentType = "image/png";
			} else if (ext.equalsIgnoreCase("bmp")) {
				contentType = "image/bmp";
			} else if (ext.equalsIgnoreCase("mp3")) {
				contentType = "audio/mpeg";
			} else if (ext.equalsIgnoreCase("wav")) {
				contentType = "audio/vnd.wave";
			} else if (ext.equalsIgnoreCase("html")) {
				contentType = "text/html";
			} else if (ext.equalsIgnoreCase("css")) {
				contentType = "text/css";
			} else if (ext.equalsIgnoreCase("apk")) {
				contentType = "application/vnd.android.package-archive";
			}
		}
		return true;
	}

	/**
	 * Writes only a status line and Connection: close with no body, so the client sees the end of
	 * the response when the socket closes.
	 */
	private void sendErrorResponse() {
		StringBuilder response = new StringBuilder("HTTP/1.1 ");
		response.append(statusCode);
		response.append(" ");
		response.append(statusText);
		response.append("\r\n");
		response.append("Connection: close\r\n");

		response.append("\r\n");

		try {
			responseOut.write(response.toString().getBytes());
			responseOut.flush();
		} catch (IOException e) {
			DebugLog.logDebug(TAG, e.getMessage());
		}
	}

	/**
	 * For 200 the parsed end is discarded and the whole size sent; for 206 the parsed end is kept
	 * or filled in. A size of 1000 with range "100-" gives "Content-Range: bytes 100-999/1000" and
	 * Content-Length 900. A negative size omits Content-Length. Returns false on a write failure
	 * so callers skip the body.
	 */
	private boolean writeResponseHeaders(long fileSize) {
		StringBuilder response = new StringBuilder(128);

		if (statusCode == HttpURLConnection.HTTP_OK) {
			response.append("HTTP/1.1 200 OK\r\n");

			response.append("Accept-Ranges: bytes\r\n");
			rangeEnd = fileSize - 1;
		} else {
			if (rangeEnd < 0) {
				rangeEnd = fileSize - 1;
			}
			response.append("HTTP/1.1 206 Partial Content\r\n");
			response.append("Content-Range: bytes ").append(rangeStart).append(
					"-").append(rangeEnd).append("/").append(fileSize).append(
					"\r\n");
		}

		if (fileSize >= 0) {
			response.append("Content-Length: ").append(
					rangeEnd - rangeStart + 1).append("\r\n");
		}

		response.append("Content-Type: ").append(
				contentType).append("\r\n").append("Connection: close\r\n").append("\r\n");

		try {
			responseOut.write(response.toString().getBytes());
			responseOut.flush();
			return true;
		} catch (IOException e) {
			DebugLog.logDebug(TAG, e.getMessage());
		}

		return false;
	}

	/**
	 * Compares the configuration language code with Locale.CHINESE, whose string form is "zh".
	 */
	private static boolean isChineseLocale(Context context) {
		String chineseLang = Locale.CHINESE.toString();
		String lang = context.getResources().getConfiguration().locale
				.getLanguage();
		return chineseLang.equalsIgnoreCase(lang);
	}

	/**
	 * Copies until end of stream or cancellation and returns true only at end of stream; it adds
	 * to bytesSent but not totalSent, so this body is not recorded as traffic.
	 */
	private boolean copyStream(InputStream is) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		boolean ret = false;
		while (!cancelled) {
			len = is.read(buffer, 0, buffer.length);
			if (len < 0) {
				ret = true;
				break;
			}
			responseOut.write(buffer, 0, len);
			bytesSent += len;
		}
		responseOut.flush();

		return ret;
	}

	/**
	 * Sends at most size bytes and returns true when size reaches zero or the stream ends early,
	 * false when cancelled. With a size of 20000 it reads 8192, 8192 and 3616, then a count of 0
	 * gives -1 and ends the loop. A negative size never enters the loop.
	 */
	private boolean copyRange(InputStream ins, long size) throws IOException {
		boolean result = false;
		byte[] buffer = new byte[8192];
		int len;
		int count;

		long checktime = System.currentTimeMillis() + 1500;
		int writes = 0;
		while (!cancelled && size >= 0) {
			count = (int) Math.min(size, buffer.length);
			len = count == 0 ? -1 : ins.read(buffer, 0, count);
			if (len < 0) {
				responseOut.flush();
				result = true;
				break;
			}
			responseOut.write(buffer, 0, len);
			// Flushes on the 1st, 101st, 201st write and so on; the final flush happens at the end
			// of data.
			if (writes++ % 100 == 0) {
				responseOut.flush();
			}
			this.bytesSent += len;
			this.totalSent += len;
			size -= len;

			// Because bytesSent is cumulative and starts at rangeStart, once it passes 4 KiB this
			// holds on each chunk, so the timer only paces reports for the first 4 KiB. A non-null
			// session implies the listener was present, since only listener.findItem sets it.
			if (bytesSent >= 4 * 1024
					|| (listener != null && System.currentTimeMillis() > checktime)) {
				checktime = System.currentTimeMillis() + 1000;
				if (session != null)
					listener.notifyChange(0, bytesSent, 0, session);
			}
		}

		return result;
	}

	/**
	 * Resolves mediaType to a file path: MediaStore rows are looked up by id through their "_data"
	 * column, "app" uses the package's sourceDir, "contact" uses a file named by the task id, and
	 * any other type takes mediaId as the path. silent skips the listener lookup and serves
	 * without a session. Any exception becomes 404.
	 */
	private void serveRequest(final boolean silent) {
		CountingInputStream is = null;
		Cursor cursor = null;
		long bytesToSend = 0;
		try {
			if (listener != null && !silent) {
				session = listener.findItem(this);
			}
			if (session == null && !silent) {
				statusCode = HttpURLConnection.HTTP_NOT_FOUND;
				statusText = "Not Found";
			} else {
				Uri uri = null;
				String path = null;

				if (mediaType.equalsIgnoreCase("video")) {
					uri = Uri.withAppendedPath(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId);
				} else if (mediaType
						.equalsIgnoreCase("image")) {
					uri = Uri.withAppendedPath(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId);
				} else if (mediaType
						.equalsIgnoreCase("audio")) {
					uri = Uri.withAppendedPath(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId);
				} else if (mediaType.equalsIgnoreCase("app")) {
					// An unknown package makes the package manager throw, and the outer catch
					// turns that into 404.
					ApplicationInfo info = context.getPackageManager().getApplicationInfo(mediaId, 0);
					if (info != null) {
						path = info.sourceDir;
						// throws when the package cannot be resolved
						context.getPackageManager().getPackageInfo(info.packageName, 0);
					}
					uri = null;
				} else if (mediaType.equalsIgnoreCase("contact")) {
					path = context.getFilesDir().getAbsolutePath()+"/contact/" + listener.idOf(session);
					uri = null;
				} else {
					path = mediaId;
				}

				if (uri != null
						&& (cursor = context.getContentResolver().query(uri,
								null, null, null, null)) != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						path = cursor.getString(cursor
								.getColumnIndexOrThrow("_data"));
					}
					if (cursor != null) {
						cursor.close();
					}
				}

				// Reached with a null path when the row is missing or the type was "app" without
				// info.
				if (path == null) {
					statusCode = HttpURLConnection.HTTP_NOT_FOUND;
					statusText = "Not Found";
				} else {
					is = new CountingInputStream(new RemainingFileInputStream(path));
					// bytesToSend is read before the skip, so the headers treat it as the total
					// size and derive the range from it.
					bytesSent = rangeStart;
					bytesToSend = is.remainingBytes();
					is.skip(rangeStart);
				}
			}
		} catch (Exception e) {
			statusCode = HttpURLConnection.HTTP_NOT_FOUND;
			statusText = "Not Found";
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		try {
			// 2 is reported unless copyRange completes, which gives 1.
			int progress = 2;
			try {
				if (statusCode == HttpURLConnection.HTTP_OK
						|| statusCode == HttpURLConnection.HTTP_PARTIAL) {
					if (writeResponseHeaders(bytesToSend)) {
						// writeResponseHeaders must run first, because it sets rangeEnd, which
						// fixes the byte count passed to copyRange.
						progress = copyRange(is, rangeEnd - rangeStart + 1) ? 1 : 2;
					}
				} else {
					sendErrorResponse();
				}
			} catch (Exception e) {
				Log.e("Morgan","sendError", e);
			}
			if (listener != null && session != null) {
				listener.notifyChange(progress, bytesSent, 0, session);
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			session = null;
		}
	}

	private void serveAsset() {
		InputStream is = null;
		AssetManager manager = context.getAssets();
		AssetFileDescriptor fileDescriptor = null;
		try {
			// The asset name is mediaId with the ".imy" suffix; a missing asset leaves
			// fileDescriptor null and the status 404, so the length call below is not reached.
			fileDescriptor = manager.openFd(mediaId + ".imy");
			is = new BufferedInputStream(fileDescriptor.createInputStream());
			is.skip(rangeStart);
		} catch (Exception e) {
			statusCode = HttpURLConnection.HTTP_NOT_FOUND;
			statusText = "Not Found";
		}
		try {
			if (statusCode == HttpURLConnection.HTTP_OK
					|| statusCode == HttpURLConnection.HTTP_PARTIAL) {
				if (writeResponseHeaders(fileDescriptor.getLength())) {
					copyRange(is, rangeEnd - rangeStart + 1);
				}
			} else {
				sendErrorResponse();
			}
		} catch (Exception e) {

		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (fileDescriptor != null) {
					fileDescriptor.close();
				}
			} catch (IOException e) {

			}
		}
	}

	/**
	 * Picks the localized page by language and sends it with an unknown size (-1), so there is no
	 * Content-Length; Connection: close and the socket close mark the end of the body.
	 */
	private void serveIndexPage() {
		InputStream is = null;
		AssetManager manager = context.getAssets();
		AssetFileDescriptor fileDescriptor = null;
		try {
			if (isChineseLocale(context)) {
				fileDescriptor = manager.openFd("index_ch.html.imy");
			} else {
				fileDescriptor = manager.openFd("index.html.imy");
			}
			is = new BufferedInputStream(fileDescriptor.createInputStream());
		} catch (Exception e) {
			statusCode = HttpURLConnection.HTTP_NOT_FOUND;
			statusText = "Not Found";
		}
		try {
			if (statusCode == HttpURLConnection.HTTP_OK
					|| statusCode == HttpURLConnection.HTTP_PARTIAL) {
				if (writeResponseHeaders(-1)) {
					copyStream(is);
				}
			} else {
				sendErrorResponse();
			}
		} catch (Exception e) {

		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (fileDescriptor != null) {
					fileDescriptor.close();
				}
			} catch (IOException e) {

			}
		}
	}

	/**
	 * Prefers DmTransferManager.selfApkPath when it names an existing, readable regular file, and
	 * otherwise uses this app's own sourceDir.
	 */
	private void serveSelfApk() {
		CountingInputStream ins = null;
		long length = 0;
		try {
			String sourceDir = DmTransferManager.selfApkPath;
			if (!TextUtils.isEmpty(sourceDir)) {
				File apkFile = new File(sourceDir);
				if (!apkFile.exists() || !apkFile.isFile() || !apkFile.canRead()) {
					sourceDir = null;
				}
			}
			if (TextUtils.isEmpty(sourceDir)) {
				ApplicationInfo info = context.getApplicationInfo();
				if (info != null) {
					sourceDir = info.sourceDir;
				}
			}
			if (sourceDir != null) {
				ins = new CountingInputStream(new RemainingFileInputStream(sourceDir));
				bytesSent = rangeStart;
				length = ins.remainingBytes();
				ins.skip(rangeStart);
			} else {
				statusCode = HttpURLConnection.HTTP_NOT_FOUND;
				statusText = "Not Found";
			}
		} catch (Exception e) {
			statusCode = HttpURLConnection.HTTP_NOT_FOUND;
			statusText = "Not Found";
		}

		try {
			if (statusCode == HttpURLConnection.HTTP_OK
					|| statusCode == HttpURLConnection.HTTP_PARTIAL) {
				if (writeResponseHeaders(length)) {
					copyRange(ins, rangeEnd - rangeStart + 1);
				}
			} else {
				sendErrorResponse();
			}
		} catch (Exception e) {

		} finally {
			try {
				if (ins != null) {
					ins.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Set by parseRequest for the thumbnail route when the requested name contains ".flv".
	 */
	private boolean isFlv;

	/**
	 * Builds a PNG in memory: video and image thumbnails are MediaStore micro thumbnails looked up
	 * by numeric id, app icons count only if they are BitmapDrawables, and apk icons come from
	 * DmPackageUtils. A flv video on a matching device model gets no thumbnail and so a 404.
	 */
	private void serveThumbnail() {
		InputStream is = null;
		Bitmap thumbnail = null;
		boolean recycle = true;
		long bytesToSend = 0;
		try {
			if (mediaType.equalsIgnoreCase("video")) {
				if (DownloadUtils.isDeviceModelMatch() && isFlv) {
					thumbnail = null;
				} else {
					long id = Long.parseLong(mediaId);
					thumbnail = MediaStore.Video.Thumbnails.getThumbnail(context
							.getContentResolver(), id,
							MediaStore.Video.Thumbnails.MICRO_KIND,
							new BitmapFactory.Options());
				}
			} else if (mediaType
					.equalsIgnoreCase("image")) {
				long id = Long.parseLong(mediaId);
				thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context
						.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND,
						new BitmapFactory.Options());
			} else if (mediaType.equalsIgnoreCase("app")) {
				PackageManager packageManager = context.getPackageManager();
				try {
					ApplicationInfo info = packageManager.getApplicationInfo(
							mediaId, 0);
					if (info != null) {
						Drawable icon = info.loadIcon(packageManager);
						if(icon instanceof BitmapDrawable){
							thumbnail = ((BitmapDrawable)icon).getBitmap();
						}
					}
				} catch (Throwable e) {
				}
				// the icon bitmap belongs to the drawable, so it must not be recycled
				recycle = false;
			} else if(mediaType.equalsIgnoreCase("apk")){
				String apkpath = URLDecoder.decode(mediaId, "UTF-8");
				thumbnail = DmPackageUtils.getInstance().getApkIcon(apkpath);
				recycle = false;
			}
			// The PNG bytes are copied into the array before the finally block recycles the
			// bitmap, so recycling does not affect the response.
			if (thumbnail != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				thumbnail.compress(Bitmap.CompressFormat.PNG, 100, bos);
				is = new ByteArrayInputStream(bos.toByteArray());
				bos.close();
				// For a byte-array stream, available() before the skip is the whole PNG size,
				// which the range headers use as the total.
				bytesToSend = is.available();
				is.skip(rangeStart);
			} else {
				statusCode = HttpURLConnection.HTTP_NOT_FOUND;
				statusText = "Not Found";
			}
		} catch (Exception e) {
			statusCode = HttpURLConnection.HTTP_NOT_FOUND;
			statusText = "Not Found";
		} finally {
			if (recycle && thumbnail != null && !thumbnail.isRecycled()) {
				thumbnail.recycle();
			}
		}
		try {
			if (statusCode == HttpURLConnection.HTTP_OK
					|| statusCode == HttpURLConnection.HTTP_PARTIAL) {
				if (writeResponseHeaders(bytesToSend)) {
					copyRange(is, rangeEnd - rangeStart + 1);
				}
			} else {
				sendErrorResponse();
			}
		} catch (Exception e) {

		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * mediaId is used directly as a filesystem path, and an empty id gives 404.
	 */
	private void serveFile() {
		CountingInputStream is = null;
		long length = 0;
		try {
			// the file route serves only a path that was offered to the requesting device
			if (!TextUtils.isEmpty(mediaId) && (requestType != 6 || clientId != null
					&& UploadRecordDao.findRecord(context, clientId, mediaId, mediaType) != null)) {
				is = new CountingInputStream(new RemainingFileInputStream(mediaId));
				bytesSent = rangeStart;
				length = is.remainingBytes();
				is.skip(rangeStart);
			} else {
				statusCode = HttpURLConnection.HTTP_NOT_FOUND;
				statusText = "Not Found";
			}
		} catch (Exception e) {
			statusCode = HttpURLConnection.HTTP_NOT_FOUND;
			statusText = "Not Found";
		}
		try {
			if (statusCode == HttpURLConnection.HTTP_OK
					|| statusCode == HttpURLConnection.HTTP_PARTIAL) {
				if (writeResponseHeaders(length)) {
					copyRange(is, rangeEnd - rangeStart + 1);
				}
			} else {
				sendErrorResponse();
			}
		} catch (Exception e) {

		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * On success this sends only a status line and uploader_version; the body that follows is a
	 * run of FileInfo entries ended by an empty entry, so it has no length or type. Error
	 * responses carry Content-Length 0.
	 */
	private boolean writeUploaderHeaders() {
		StringBuilder response = new StringBuilder(128);

		if (statusCode == HttpURLConnection.HTTP_OK
				|| statusCode == HttpURLConnection.HTTP_PARTIAL) {
			response.append("HTTP/1.1 200 ok \r\n")
					.append("uploader_version: 2\r\n")
					.append("\r\n");
		} else {
			response.append("HTTP/1.1 ").append(statusCode).append(" ")
					.append(statusText).append(" \r\n")
					.append("uploader_version: 2\r\n").append(
							"Content-Length: 0\r\n").append("\r\n");
		}

		try {
			responseOut.write(response.toString().getBytes());
			responseOut.flush();
			return true;
		} catch (IOException e) {
			DebugLog.logDebug(TAG, e.getMessage());
		}

		return false;
	}

	/**
	 * End marker of the file list: an empty name, sequence -1 and isDirEnd set.
	 */
	private FileInfo emptyFileInfo() {
		FileInfo empty = new FileInfo();
		empty.fileName = "";
		empty.fileLength = 0;
		empty.fileSeq = -1;
		empty.isDirEnd = true;
		return empty;
	}

	/**
	 * Needs downloaderVersion 2 or more and a session. Records are queried page by page from
	 * fileSeq; for each one it reports progress, skips empty regular files and unreadable entries,
	 * writes a FileInfo header, and for regular files writes the body. Only the resumed sequence
	 * skips rangeStart. An end marker follows the last record.
	 */
	private void serveFileList() {
		boolean finished = false;

		RemainingFileInputStream is = null;
		List<TransferRecord> records;
		File file;
		TransferRecord record;
		int seq;
		if (downloaderVersion < 2) {
			statusCode = HttpURLConnection.HTTP_NOT_FOUND;
			statusText = "Not Found";
		} else {
			if (listener != null) {
				session = listener.findItem(this);
			}
			long taskId;
			if (session != null) {
				taskId = listener.idOf(session);
			} else {
				statusCode = HttpURLConnection.HTTP_NOT_FOUND;
				statusText = "Not Found";
				taskId = 0;
			}
			// -1 means no record has been reached yet when the final report runs.
			bytesSent = -1;
			try {
				if (statusCode == HttpURLConnection.HTTP_OK
						|| statusCode == HttpURLConnection.HTTP_PARTIAL) {
					if (writeUploaderHeaders()) {
						// A fileseq below 1 sends no entries, only the end marker, and counts as
						// finished.
						if (this.fileSeq < 1) {
							finished = true;
						} else {
							seq = this.fileSeq;
							while (!cancelled) {
								records = CidQueries.queryRecords(context,
										taskId, seq);
								if (records.size() == 0)
									break;
								for (Iterator<TransferRecord> iterator = records
										.iterator(); iterator.hasNext();) {
									if (cancelled)
										break;
									record = iterator.next();
									// The reported position is the record's stored position, plus
									// rangeStart for the resumed file.
									bytesSent = record.pos;
									// seq follows the record's own index, so gaps between stored
									// indexes are skipped over.
									seq = record.getIndex();
									if (fileSeq == seq) {
										bytesSent += rangeStart;
									}
									if (listener != null) {
										listener
												.notifyChange(
														0,
														bytesSent,
														seq - 1,
														session);
									}

									file = DmCompatibleFile.fromPath(record.path);
									if (!file.isDirectory()
											&& file.length() == 0) {
										continue;
									}

									FileInfo fileInfo = createFileInfo(seq, record, file);
									if (fileInfo == null) {
										continue;
									}
									fileInfo.pid = taskId;

									fileInfo.writeTo(responseOut);
									if (file.isDirectory()) {
										continue;
									}

									is = new RemainingFileInputStream(file);
									if (seq == fileSeq) {
										is.skip(rangeStart);
									}
									copyRange(is, is.getRemaining());
									is.close();
									is = null;

								}
								// A page that CidQueries reports as under its limit is taken as
								// the last one; otherwise seq moves one past the last record and
								// the next page is queried.
								if (CidQueries.isUnderLimit(records.size())) {
									break;
								}
								seq++;
							}
							finished = true;
						}
						// an empty entry marks the end of the list
						emptyFileInfo().writeTo(responseOut);
					}
				} else {
					writeUploaderHeaders();
				}
			} catch (Exception e) {

			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (listener != null && session != null) {
					listener
							.notifyChange(
									finished ? 1 : 2,
									bytesSent, 0,
									session);
				}
				session = null;
			}
		}
	}

	/**
	 * Lingering for 30 seconds makes close wait up to that long for unsent data to drain instead
	 * of discarding it.
	 */
	private void closeSocket() {
		if (!socket.isClosed()) {
			try {
				socket.setSoLinger(true, 30);
				socket.close();
			} catch (SocketException e) {
				DebugLog.logError(TAG, e.getMessage());
			} catch (IOException e) {
				DebugLog.logError(TAG, e.getMessage());
			}
		}
	}

	/**
	 * The flag is checked by the copy loops between chunks, and shutting the output makes a write
	 * blocked on the socket fail; errors from an already closed socket are ignored.
	 */
	public void cancel() {
		cancelled = true;
		try {
			socket.shutdownOutput();
		} catch (Exception e) {
		}
	}

	/**
	 * Entry point for one connection. The play route is served only when silent is true; otherwise
	 * nothing is written for it. A failed parse sends an error response with the status that
	 * parseRequest set.
	 */
	public void handle(boolean silent) {
		try {
			responseOut = new BufferedOutputStream(socket.getOutputStream());
		} catch (IOException eConnect) {
			return;
		}

		if (parseRequest()) {
			switch (this.requestType) {
			case 0: // thumbnail
				serveThumbnail();
				break;
			case 1: // fetch
				if (hasFileSeq) {
					serveFileList();
					break;
				}
				serveRequest(false);
				break;
			case 2: // own apk
				serveSelfApk();
				break;
			case 3: // asset
				serveAsset();
				break;
			case 4: // index page
				serveIndexPage();
				break;
			case 5: // play
				if (silent) {
					serveRequest(true);
				}
				break;
			case 6: // file
				serveFile();
				break;
			case 100: // avatar
				serveFile();
				break;
			default:
				break;
			}
		} else {
			sendErrorResponse();
		}
		// Flushing before closeSocket lets buffered bytes reach the socket before it closes;
		// responseOut.close afterwards only releases the wrapper.
		try {
			if (responseOut != null) {
				responseOut.flush();
			}
			closeSocket();
			if (responseOut != null) {
				responseOut.close();
			}
		} catch (Exception e) {
		}
		// Nothing is recorded when copyRange sent no bytes; Wi-Fi and other networks put totalSent
		// into different argument positions of updateTraffic.
		if (totalSent > 0) {
			if (trafficType == 0) {
				TrafficUpdater.updateTraffic(context, 0, 0, 0, 0, totalSent, 0);
			} else {
				TrafficUpdater.updateTraffic(context, 0, 0, totalSent, 0, 0, 0);
			}
		}
	}
}
