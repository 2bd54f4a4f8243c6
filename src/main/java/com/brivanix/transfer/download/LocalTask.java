/*
 * Downloads a whole directory over one HTTP response per attempt. run restores progress from the
 * task, and sendRequest asks for the entry at the saved sequence number, adding a Range header
 * when part of it is already on disk. readDirectoryStream then walks the stream of FileInfo
 * headers, creating folders and empty files or writing data through writeFileData. Every outcome,
 * success included, leaves readDirectoryStream as a DownloadException whose code run passes to
 * handleError and its retry loop. The shared DownloadState holds the counters and the resumable
 * MD5 state that onWrite advances, and saveFinalStatus or markFailed persist them so a later run
 * can resume.
 */
package com.brivanix.transfer.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.sdk.jni.DmMD5;
import com.brivanix.transfer.api.DmCompatibleFile;
import com.brivanix.transfer.io.BufferedFileWriter;
import com.brivanix.transfer.io.ControlMessage;
import com.brivanix.transfer.io.DownloadUtils;
import com.brivanix.transfer.provider.CidQueries;
import com.brivanix.transfer.provider.TrafficUpdater;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import org.json.JSONException;

public class LocalTask extends DownloadThread {

	/**
	 * 下载出错时，重试次数限制
	 */
	private final int retryLimit = 3;

	/**
	 * Counts consecutive failed attempts. A retriable error increments it, a fully written file
	 * resets it to 0, and going above retryLimit (3) ends the run loop.
	 */
	private int retryCount = 0;

	/**
	 * Earliest time in milliseconds for the next attempt, set to 2000 ms after a retriable
	 * failure. The run loop sleeps in 50 ms steps until that time passes.
	 */
	private long retryTime = 0;

	/**
	 * 目录下载协议版本号
	 */
	private final int protocolVersion = 2;

	/**
	 * 发送端的目录下载协议版本号，默认是1
	 */
	private int uploaderVersion = 1;

	/**
	 * 下载状态信息，在 localTask 构建时已初始化
	 */
	protected DownloadState state = new DownloadState(this);

	public LocalTask(Context context, DownloadItem task, TransferListener callback) {
		super(context, task, callback);
	}

	/**
	 * Returns a truncated whole percent: total 1000 with current 250 gives 25, current 1200 gives
	 * 100, and a total or current of 0 or less gives 0.
	 */
	private int calculatePercent(long total, long current) {
		int p = 0;
		if (total > 0 && current > 0) {
			if (current >= total) {
				p = 100;
			} else {
				p = (int) (current * 100 / total);
			}

		}
		return p;
	}

	/**
	 * 发送下载请求
	 *
	 * @param urlString
	 *            下载地址
	 * @param fs
	 * @return httpResponse
	 * @throws DownloadException
	 */
	private HttpResponse sendRequest(String urlString, FileState fs, HttpFetcher httpFetcher)
			throws DownloadException {
		HttpRequest httpRequest = new HttpRequest();
		httpRequest.url = urlString;
		if (DmZapyaSDK.debugMode) {
			DebugLog.logDebug("DmDirDownloadThread", "GET " + urlString);
		}
		try {
			// The fileseq header names the entry to start from, and Range resumes inside that
			// entry: fs.currentBytes 4096 sends bytes=4096-. An IOException maps to code 5 and a
			// URISyntaxException to code 6, and run retries both.
			httpRequest.addHeader("fileseq", String.valueOf(fs.seq));
			httpRequest.addHeader("downloader_version", String.valueOf(protocolVersion));
			if (fs.currentBytes > 0) {
				httpRequest.addHeader("Range", "bytes=" + fs.currentBytes + "-");
			}
			if(task.isZapyaNetwork()){
				httpRequest.addHeader("User-Agent", DownloadUtils.getDeviceTag());
			}
			HttpResponse response = httpFetcher.execute(httpRequest);
			task.transferTask = response;
			DebugLog.logDebug("DmDirDownloadThread", "sendRequest() ok");
			return response;

		} catch (IOException e) {
			throw new DownloadException(this, "error when send request", 5);
		} catch (URISyntaxException e) {
			throw new DownloadException(this, "error when send request", 6);
		}
	}

	/**
	 * 如果本地文件名称存在，自动尝试命名
	 * 
	 * @param localName
	 *            本地文件路径
	 * @return 新的命名
	 */
	private String uniqueLocalName(String localName) {
		// Only a path that already exists is renamed. fileName keeps its leading slash, so
		// /sd/Docs/a.txt splits into stem /sd/Docs/a and suffix .txt, and the first free name
		// among a-1.txt, a-2.txt and so on is returned. A name with no dot, such as /sd/Docs,
		// becomes /sd/Docs-1.
		File f = DmCompatibleFile.fromPath(localName);
		if (f.exists()) {
			int separatorIndex = localName.lastIndexOf("/");
			String fileName = localName.substring(separatorIndex);
			String fileParent = localName.substring(0, separatorIndex);

			String suffix = "";
			String baseName = fileName;
			int dotIndex = fileName.lastIndexOf(".");
			if (dotIndex > 0) {
				suffix = fileName.substring(dotIndex);
				baseName = fileName.substring(0, dotIndex);
			}
			int i = 1;
			String stem = fileParent + baseName;
			while (DmCompatibleFile.fromPath(stem + "-" + i + suffix).exists())
				i++;
			localName = stem + "-" + i + suffix;
		}
		return localName;
	}

	/**
	 * 检查 HTTP 请求的响应码是否合法，对于大于等于 300 的响应码报错
	 * 
	 * @param fs
	 * @throws DownloadException
	 */
	private void checkResponseCode(FileState fs, HttpResponse response) throws DownloadException {
		int statusCode = response.getStatusCode();
		if (DmZapyaSDK.debugMode) {
			DebugLog.logDebug("DmDirDownloadThread", "response status code = " + statusCode);
		}
		// Any status from 300 up, redirects included, fails with code 5, which run retries.
		if (statusCode >= 300) {
			throw new DownloadException(this, "Response Status Code is " + statusCode, 5);
		}
	}

	/**
	 * 分析异常的类型，确定是否重试
	 * 
	 * @param e
	 */
	private void handleError(DownloadException e) {
		// The exception's code is replaced when task.state is 5, 1 or 4 (the states
		// checkStopRequest tests), giving 12, 7 or 20. It is also set to 12 when the task is on
		// the Zapya network and DownloadUtils.hasUserByImei is false for the device. None of these
		// replacement codes is in run's retry set, so the loop ends.
		state.errorCode = e.mFinalStatus;
		if (task.state == 5) {
			// 外部程序控制的结束
			state.errorCode = 12;
		} else if (task.state == 1) {
			// 暂停
			state.errorCode = 7;
		} else if (task.state == 4) {
			state.errorCode = 20;

		} else if (task.isZapyaNetwork() && !DownloadUtils.hasUserByImei(task.mDevice)) {
			state.errorCode = 12;
		}
	}

	/**
	 * Canonical paths are compared, so .. segments and links are resolved first. The trailing
	 * separator keeps /sd/Docs2/x from counting as inside /sd/Docs, and any IOException counts as
	 * outside.
	 */
	private boolean isInsideLocalPath(String path) {
		try {
			String base = DmCompatibleFile.fromPath(task.mLocalPath).getCanonicalPath();
			String target = DmCompatibleFile.fromPath(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 保存文件头信息到数据库里面
	 * 
	 * @param fileInfo
	 */
	private void saveFileHeader(FileInfo fileInfo) {
		// Only headers with extra data get a row, keyed by a cid built from the task id and the
		// entry's sequence number. writeFileData later stores the MD5 under that same cid.
		if (!TextUtils.isEmpty(fileInfo.data)) {
			ContentValues values = new ContentValues();
			values.put("cid", Long.valueOf(CidQueries.makeCid(task._id, fileInfo.fileSeq)));
			values.put("json", fileInfo.data);
			callback.insertUri(CidQueries.contentUri, values);
		}
	}

	/**
	 * 从响应流里面读取数据，直到读取到目录结束标志
	 * 
	 * @param response
	 * @throws DownloadException
	 */
	private void readDirectoryStream(HttpResponse response) throws DownloadException {
		InputStream in = null;

		try {
			in = response.openStream();
		} catch (IllegalStateException e) {
			DebugLog.logDebug("DmDirDownloadThread", e.getMessage());
			throw new DownloadException(this, "error when getContent()", 4);
		} catch (IOException e) {
			DebugLog.logDebug("DmDirDownloadThread", e.getMessage());
			throw new DownloadException(this, "error when getContent()", 4);
		}

		// This loop never returns normally. The end marker throws code 0, which run treats as
		// success. A failed header read or parse throws code 6, so the attempt is retried from the
		// saved sequence number.
		while (true) {
			/****************** Read Head *****************************/
			FileInfo fileInfo = new FileInfo();
			try {
				fileInfo.readFrom(in);
			} catch (IOException e) {
				throw new DownloadException(this, "Directory End", 6);
			} catch (JSONException e) {
				throw new DownloadException(this, "Directory End", 6);
			}

			if (fileInfo.isDirEnd) {
				try {
					in.close();
				} catch (IOException e) {
					DebugLog.logDebug("DmDirDownloadThread", e.getMessage());
				}
				throw new DownloadException(this, "Directory End", 0);
			}

			/******************* reset MD5 **********************/
			if (state.fileState.seq != fileInfo.fileSeq || state.fileState.currentBytes == 0) {
				// If this is a different entry from the saved one, or none of it was received yet,
				// both the byte count and the digest start over. Otherwise safeInit reloads the
				// digest state saved in state.md5, so hashing continues where the previous run
				// stopped.
				state.fileState.currentBytes = 0;
				if (state.md5Context != null) {
					state.md5Context.safeReset();
				}
			} else {
				if (state.md5Context != null) {
					state.md5Context.safeInit(state.md5);
				}
			}

			/****************** Set FileState **************************/
			if (fileInfo.fileName == null) {
				// fileName is null only when FileInfo found no marker. Code 3 is not retried.
				throw new DownloadException(this, "Directory End", 3);
			}
			state.fileState.name = fileInfo.fileName;
			state.fileState.length = fileInfo.fileLength;
			state.fileState.seq = fileInfo.fileSeq;
			state.fileState.isDir = fileInfo.isDir;
			// Drops everything up to the first slash, so Photos/2020/a.jpg becomes 2020/a.jpg
			// under mLocalPath. A name without a slash is kept whole.
			int posit = state.fileState.name.indexOf("/");
			String sub = state.fileState.name.substring(posit + 1);

			String joinedName = task.mLocalPath + File.separator + sub;
			// An entry that resolves outside mLocalPath, for example through ../, ends the
			// download with code 3 instead of being written there.
			if (!isInsideLocalPath(joinedName)) {
				throw new DownloadException(this, "Directory End", 3);
			}
			String localName = uniqueLocalName(joinedName);
			// Data goes into a .dm temporary file, which writeFileData renames once the entry is
			// complete.
			String tempName = localName + ".dm";

			DebugLog.logDebug("DmDirDownloadThread", "file name : " + localName);
			if (state.fileState.isDir) {
				File dir = DmCompatibleFile.fromPath(localName);
				dir.mkdirs();
				// After each finished entry, a fresh FileState for seq + 1 replaces the current
				// one and saveFileProgress persists it, so a restart asks for the next entry
				// rather than this one.
				FileState newState = new FileState(this);
				newState.currentBytes = 0;
				newState.seq = state.fileState.seq + 1;
				state.fileState = newState;
				saveFileProgress();
			} else {
				// 将文件头插入数据库
				saveFileHeader(fileInfo);
				File file = DmCompatibleFile.fromPath(localName);
				File temp = DmCompatibleFile.fromPath(tempName);
				File par = file.getParentFile();
				if (!par.exists()) {
					par.mkdirs();
				}

				// A zero-length entry is created as an empty file and needs no data from the
				// stream.
				if (state.fileState.length == 0) {
					try {
						FileWriter fw = new FileWriter(localName);
						fw.close();
					} catch (IOException e) {
						DebugLog.logDebug("DmDirDownloadThread", e.getMessage());
					}
					FileState newState = new FileState(this);
					newState.currentBytes = 0;
					newState.seq = state.fileState.seq + 1;
					state.fileState = newState;
					saveFileProgress();
				} else {
					try {
						writeFileData(temp, file, in, fileInfo);
					} finally {
						// Closes the writer on error paths too; on success writeFileData has
						// already closed it and set it to null.
						if (state.fileState.writer != null) {
							try {
								state.fileState.writer.flush();
								state.fileState.writer.close();
								state.fileState.writer = null;
							} catch (IOException e) {
							}
						}
					}

					// A completed file resets the retry budget, so each file gets its own three
					// retries.
					retryCount = 0;
					// 重置fileState
					FileState newState = new FileState(this);
					newState.currentBytes = 0;
					newState.seq = state.fileState.seq + 1;
					state.fileState = newState;
					saveFileProgress();
				}
			}
		}

	}

	/**
	 * 将数据从网络上读取下来，写到文件存储里。如果整个文件读取出来，修改文件名
	 * 
	 * @param temp
	 * @param file
	 * @param in
	 * @param fileInfo
	 * @throws DownloadException
	 */
	private void writeFileData(File temp, File file, InputStream in, FileInfo fileInfo) throws DownloadException {
		try {
			// The writer opens the temp file at currentBytes, so a resumed entry is appended to.
			// It is given this task and state, and onWrite takes that state as its target.
			state.fileState.writer = new BufferedFileWriter(temp, 65536, state.fileState.currentBytes, this,
					state);
		} catch (FileNotFoundException e) {
			DebugLog.logDebug("DmDirDownloadThread", e.getMessage());
			throw new DownloadException(this, e.toString(), 3);
		} catch (Exception e) {
			DebugLog.logDebug("DmDirDownloadThread", e.getMessage());
			throw new DownloadException(this, e.toString(), 3);
		}

		long len = 0;
		int bytesRead = -1;
		byte[] buf = new byte[65536];

		while (true) {

			checkStopRequest();

			// Each read is capped at what is left of the entry so the next header is not consumed.
			// With length 100000 and 65536 bytes already read, the second read asks for 34464
			// bytes.
			if ((buf.length + len) < state.fileState.length) {
				bytesRead = buf.length;
			} else {
				bytesRead = (int) (state.fileState.length - len);
			}

			try {
				bytesRead = in.read(buf, 0, bytesRead);
			} catch (Exception e) {
				DebugLog.logDebug("DmDirDownloadThread", e.getMessage());
				throw new DownloadException(this, e.toString(), 4);
			}
			// A stream that ends mid-file gives code 4. run retries it, resuming with a Range from
			// the bytes already written.
			if (bytesRead == -1) { // end of stream
				throw new DownloadException(this, "end error when read data from network", 4);
			}

			len += bytesRead;

			try {
				state.fileState.writer.write(buf, 0, bytesRead);
			} catch (IOException e) {
				DebugLog.logDebug("DmDirDownloadThread", e.getMessage());
				throw new DownloadException(this, e.toString(), 3);
			}

			// When len reaches the entry length, the digest is finalized and stored as upper-case
			// hex on the cid row. If the header carries a pid, the hex is also sent to
			// task.mDevice under a cid built from pid and fileSeq. Without a digest context, ERROR
			// is stored and sent instead.
			if (len >= state.fileState.length) {

				try {
					state.fileState.writer.flush();
					state.fileState.writer.close();
					state.fileState.writer = null;

					// 下载完毕一个文件，算一下 MD5
					if (state.md5Context != null) {
						String md5 = DmMD5.byteHEX(state.md5Context.safeDigest());
						ContentValues contentValues = new ContentValues();
						contentValues.put("md5", md5);
						callback.updateFileUri(
								ContentUris.withAppendedId(CidQueries.contentUri,
										CidQueries.makeCid(task._id, state.fileState.seq)),
								contentValues);
						if (fileInfo.pid != 0) {
							ControlMessage msg = new ControlMessage(
									CidQueries.makeCid(fileInfo.pid, fileInfo.fileSeq), md5);
							callback.sendMessage(msg, task.mDevice);
						}
					} else { // 算不出来 MD5，返回 fake 的代码 ERROR
						ContentValues contentValues = new ContentValues();
						contentValues.put("md5", "ERROR");
						callback.updateFileUri(
								ContentUris.withAppendedId(CidQueries.contentUri,
										CidQueries.makeCid(task._id, state.fileState.seq)),
								contentValues);
						if (fileInfo.pid != 0) {
							ControlMessage msg = new ControlMessage(
									CidQueries.makeCid(fileInfo.pid, fileInfo.fileSeq), "ERROR");
							callback.sendMessage(msg, task.mDevice);
						}
					}

				} catch (IOException e) {
					DebugLog.logDebug("DmDirDownloadThread", e.getMessage());
					throw new DownloadException(this, e.toString(), 3);
				}

				// 将临时文件名命名为目标文件名
				temp.renameTo(file);
				break;
			}

			checkStopRequest();
		}
	}

	/**
	 * Code 20 is reported without values. Any other code writes the status, the total bytes, seq -
	 * 1 as the last finished entry, and the bytes of the current entry. Success clears md5 with an
	 * empty array, while a failure keeps the saved digest state for the next run to resume from.
	 */
	private void saveFinalStatus() {
		if (state.errorCode == 20) { // 目录、文件已删除
			task.mStatus = 20;
			callback.updateTaskStatus(task, task.mStatus, null); // 通知前端
		} else {
			ContentValues values = new ContentValues();
			values.put("status", Integer.valueOf(state.errorCode));
			task.mCurrentBytes = state.currentBytes;
			values.put("currentbytes", Long.valueOf(state.currentBytes));
			if (state.errorCode == 0) {
				values.put("md5", new byte[0]);
			} else {
				task.md5 = state.md5;
				if (task.md5 != null) {
					values.put("md5", state.md5);
				}
			}
			task.mDirCurFileIndex = state.fileState.seq - 1;
			values.put("fileseq_int", Integer.valueOf(task.mDirCurFileIndex));
			task.currentBytes = state.fileState.currentBytes;
			values.put("fileseq_currentbytes", Long.valueOf(state.fileState.currentBytes));
			task.mStatus = state.errorCode;
			callback.updateTaskStatus(task, task.mStatus, values);
		}
	}

	/**
	 * 从响应头里面获取 UPLOADER_VERSION 版本号
	 * 
	 * @param fs
	 * @param response
	 */
	private void readUploaderVersion(FileState fs, HttpResponse response) {
		// A missing header means version 1, whose stream run does not read. Whitespace is stripped
		// before parsing. A non-numeric value throws NumberFormatException, which escapes the
		// retry loop and reaches markFailed through run's outer catch.
		String uploaderStr = response.getHeader("uploader_version");
		if (uploaderStr == null) {
			uploaderVersion = 1; // Version 1 服务端不返回这个版本号
		} else {
			uploaderStr = uploaderStr.replaceAll("\\s", "");
			uploaderVersion = Integer.parseInt(uploaderStr);
			if (DmZapyaSDK.debugMode) {
				DebugLog.logDebug("DmDirDownloadThread", "uploaderVersion = " + uploaderVersion);
			}
		}
	}

	/**
	 * 判断前端是否删除数据库目录记录，该方法不会删除资源文件
	 */
	private void markFailed() {
		// Persists the same values as saveFinalStatus, except that any non-zero code is turned
		// into 6. The values are still sent if building them throws.
		ContentValues values = new ContentValues();
		try {
			if (state.errorCode == 20) { // j检测到前端要删除目录，
				task.mStatus = 20;
				callback.updateTaskStatus(task, task.mStatus, null); // 通知前端
				return;
			}
			if (state.errorCode != 0)
				state.errorCode = 6;
			values.put("status", Integer.valueOf(state.errorCode));
			task.mCurrentBytes = state.currentBytes;
			values.put("currentbytes", Long.valueOf(state.currentBytes));
			if (state.errorCode == 0) {
				values.put("md5", new byte[0]);
			} else {
				task.md5 = state.md5;
				if (task.md5 != null) {
					values.put("md5", state.md5);
				}
			}
			task.mDirCurFileIndex = state.fileState.seq - 1;
			values.put("fileseq_int", Integer.valueOf(task.mDirCurFileIndex));
			task.currentBytes = state.fileState.currentBytes;
			values.put("fileseq_currentbytes", Long.valueOf(state.fileState.currentBytes));
			task.mStatus = state.errorCode;
		} catch (Exception e) {
		}
		callback.updateTaskStatus(task, task.mStatus, values);
	}

	/**
	 * Stores seq - 1 so that run's restore, which uses mDirCurFileIndex + 1, asks for this same
	 * seq again.
	 */
	private void saveFileProgress() {
		ContentValues values = new ContentValues();
		values.put("fileseq_int", state.fileState.seq - 1);
		values.put("fileseq_currentbytes", state.fileState.currentBytes);
		callback.updateTaskValues(task, values, true);
	}

	/**
	 * A report is skipped only when all of these hold: the percent is unchanged, at most 4096
	 * bytes have accrued since lastReportedBytes, and either no new bytes arrived or no more than
	 * 1500 ms have passed since the last report.
	 */
	private void reportProgress() {
		long now = System.currentTimeMillis();
		int percent = calculatePercent(task.mTotalBytes, state.currentBytes);
		if (percent == state.lastPercent && (state.currentBytes - state.lastReportedBytes) <= 4096
				&& (state.lastReportedBytes == state.currentBytes || (now - state.lastReportTime) <= 1500))
			return;
		ContentValues values = buildProgressValues();
		callback.updateTaskValues(task, values, true);
		state.lastPercent = percent;
		state.lastReportTime = now;
	}

	/**
	 * Each progress update writes status 9 along with the time elapsed since startTime and the
	 * current digest state.
	 */
	private ContentValues buildProgressValues() {
		ContentValues values = new ContentValues();
		values.put("currentbytes", Long.valueOf(state.currentBytes));
		task.escapeTime = System.currentTimeMillis() - state.startTime;
		values.put("elapse", Long.valueOf(task.escapeTime));
		values.put("fileseq_currentbytes", state.fileState.currentBytes);
		values.put("status", 9);
		values.put("md5", state.md5);
		return values;
	}

	/**
	 * Polled before each read and after each write in writeFileData, so a stop, pause or cancel
	 * takes effect within one buffer. handleError then replaces the code thrown here.
	 */
	private void checkStopRequest() throws DownloadException {
		if (task.state == 5) {
			throw new DownloadException(this, "Stop by App", 6);
		} else if (task.state == 1) {
			throw new DownloadException(this, "Pause by App", 7);
		} else if (task.state == 4) {
			throw new DownloadException(this, "Cancel by App", 20);
		}
	}

	/**
	 * 写文件的同时，更新 MD5 ，如果大于4k更新一次数据库
	 * 
	 * @param target
	 *            DownloadState 实例
	 * @param buf
	 *            数据
	 * @param offset
	 *            偏移量
	 * @param len
	 *            数据长度
	 */
	@Override
	public void onWrite(Object target, byte[] buf, int offset, int len) {
		// Adds len to the entry, the directory and this run's traffic counts, then advances the
		// digest. The encoded state it returns goes into state.md5, so a later failure leaves a
		// state that matches the bytes counted.
		DownloadState state = (DownloadState) target;

		// update file progress
		state.fileState.currentBytes = state.fileState.currentBytes + len;
		// update total progress
		state.currentBytes = state.currentBytes + len;
		task.mCurrentBytes = state.currentBytes;
		state.segmentBytes += len;

		if (state.md5Context != null) {
			state.md5 = state.md5Context.safeUpdate(buf, offset, len);
			reportProgress();
		}

	}

	@Override
	public void run() {
		Thread.currentThread().setName("DmDirDownloadThread");

		callback.updateTask(task);
		task.sendStatusBroadcast(0);

		if (DownloadUtils.isFeatureDisabled()) {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		} else {
			Process.setThreadPriority(5);
		}

		try {

			// 下载前先准备好 MD5 的数据结构
			state.md5Context = new DmMD5();
			// Restores the previous run's status, total bytes and saved digest state. A
			// currentBytes of -1 is treated as nothing received yet.
			state.errorCode = task.mStatus;
			state.currentBytes = task.mCurrentBytes;
			state.md5 = task.md5;

			if (state.currentBytes == -1L)
				state.currentBytes = 0;

			state.startTime = System.currentTimeMillis();
			state.lastReportTime = state.startTime;

			String urlString = DownloadUtils.resolveHostUrl(task.mUrl);
			if (DmZapyaSDK.debugMode) {
				DebugLog.logDebug("DmDirDownloadThread", "request url = " + urlString);
			}
			
			// The requested sequence is the last saved index plus one, and currentBytes is how
			// much of that entry is already in its temp file.
			FileState fs = new FileState(this);
			fs.seq = task.mDirCurFileIndex + 1;
			fs.currentBytes = task.currentBytes;
			if (DmZapyaSDK.debugMode) {
				DebugLog.logDebug("DmDirDownloadThread", "fileseq = " + fs.seq);
				DebugLog.logDebug("DmDirDownloadThread", "currentBytes = " + fs.currentBytes);
			}
			state.fileState = fs;
			state.url = urlString;

			if (DmZapyaSDK.debugMode) {
				DebugLog.logDebug("DmDirDownloadThread", "task restored");
				DebugLog.logDebug("DmDirDownloadThread", "localName = " + task.mLocalPath);
			}
			/********************** 检测本地目录 ****************************/
			File file = DmCompatibleFile.fromPath(task.mLocalPath);

			// A missing target folder is created. An existing one is reused when resuming, but on
			// a fresh start (currentBytes 0) a unique name such as Docs-1 is chosen and written to
			// the task's path column.
			if (!file.exists()) {
				file.mkdirs();
				file.setExecutable(true);
				file.setWritable(true);
				file.setReadable(true);
			} else {
				if (state.currentBytes == 0) {
					task.mLocalPath = uniqueLocalName(task.mLocalPath);
					if (DmZapyaSDK.debugMode) {
						DebugLog.logDebug("DmDirDownloadThread", "new local name = " + task.mLocalPath);
					}
					File dir = DmCompatibleFile.fromPath(task.mLocalPath);
					dir.mkdirs();
					ContentValues values = new ContentValues();
					values.put("path", task.mLocalPath);
					callback.updateTaskValues(task, values, false);
				}
			}

			// Runs one attempt per pass. While retryCount is between 1 and 3, a pass first sleeps
			// in 50 ms steps until retryTime.
			while (true) {

				if (retryCount > 0 && retryCount <= retryLimit) {
					if ((System.currentTimeMillis() - retryTime) < 0) {
						try {
							Thread.sleep(50);
							continue;
						} catch (InterruptedException e) {
							DebugLog.logDebug("DmDirDownloadThread", e.getMessage());
						}
					}
				} else if (retryCount > retryLimit) {
					break;
				}

				HttpFetcher httpFetcher = this.createHttpClient();
				HttpResponse response = null;
				try {

					response = sendRequest(state.url, state.fileState, httpFetcher);
					checkResponseCode(state.fileState, response);
					readUploaderVersion(state.fileState, response);

					// Only a version 2 stream is read. For other versions the attempt reads
					// nothing, and with retryCount at 0 the loop ends.
					if (uploaderVersion == 2) {
						readDirectoryStream(response);
					}
				} catch (DownloadException e) {
					DebugLog.logError("DmDirDownloadThread", e.toString());
					handleError(e);

					// Code 0 comes from the end marker and means the whole directory was received.
					if (state.errorCode == 0) {
						break;
					}

					// 只对 6、4、5 错误重试
					if (state.errorCode == 6
							|| state.errorCode == 4
							|| state.errorCode == 5) {
						// Codes 6, 4 and 5 are retried: a third consecutive failure still retries,
						// and a fourth breaks out with its code.
						retryCount++;
						if (retryCount <= retryLimit) {
							DebugLog.logError("DmDirDownloadThread", "retry download " + retryCount);
							retryTime = System.currentTimeMillis() + 2000;
						} else {
							break;
						}
					} else {
						break;
					}

				} finally {
					// The response is closed after every attempt, whatever its outcome.
					if (response != null) {
						response.close();
					}
				}

				if (retryCount == 0) {
					break;
				}
			}
			saveFinalStatus();

			if (DmZapyaSDK.debugMode) {
				DebugLog.logDebug("DmDirDownloadThread", "update database = " + state.errorCode);
			}

			// 更新流量统计
			if (state.segmentBytes != 0) {
				int type = task.getConnectionState();
				if (type == 1) {
					TrafficUpdater.updateTraffic(context, 0, 0, 0, state.segmentBytes, 0, 0);
				} else if (type == 2) {
					TrafficUpdater.updateTraffic(context, 0, state.segmentBytes, 0, 0, 0, 0);
				} else if (type == 3) {
					TrafficUpdater.updateTraffic(context, 0, 0, 0, 0, 0, state.segmentBytes);
				}
			}
		} catch (Exception e) {
			markFailed();
		} finally {
			// On every exit, including after markFailed, the digest is reset, a status broadcast
			// is sent and the task is marked not started.
			try {
				if (state.md5Context != null) {
					state.md5Context.safeReset();
				}
			} catch (Exception e) {
				DebugLog.logError("DirDownload", e.toString());
			}
			task.sendStatusBroadcast(1);
			task.started = false;
		}
	}
}
