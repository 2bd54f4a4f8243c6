/*
 * Downloads one DownloadItem over HTTP on its own thread, retrying until it succeeds, fails for
 * good or is paused, cancelled or stopped through task.state. run() loops over performDownload(),
 * which resumes from a ".dm" temp file when it can, sends the request, follows redirects, resolves
 * the target path from the response headers, streams the body through a BufferedFileWriter and
 * finally renames the temp file. Each helper reports failure by throwing a DownloadException whose
 * status performDownload() returns; a status of 102 makes run() wait 2 seconds and try again with
 * the same DownloadState. The writer's onWrite() callback keeps the running MD5 and byte count on
 * the task, and progress and final status go to the TransferListener as ContentValues.
 */
package com.brivanix.transfer.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import com.brivanix.sdk.api.DmZapyaSDK;
import com.brivanix.sdk.broadcast.DebugLog;
import com.brivanix.sdk.broadcast.DeviceInfo;
import com.brivanix.sdk.jni.DmMD5;
import com.brivanix.transfer.api.DmCompatibleFile;
import com.brivanix.transfer.api.DmPackageUtils;
import com.brivanix.transfer.api.DmPackageUtils.DmPackageInfo;
import com.brivanix.transfer.api.DmTransferUtils;
import com.brivanix.transfer.io.ApkPathResolver;
import com.brivanix.transfer.io.BufferedFileWriter;
import com.brivanix.transfer.io.DownloadUtils;
import com.brivanix.transfer.io.FileHasher;
import com.brivanix.transfer.provider.TrafficUpdater;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

public class DownloadThread implements BufferedFileWriter.WriteCallback, Runnable {
  /**
   * Created in the constructor but not started there; start() runs it so that run() executes on
   * this separate thread.
   */
  protected Thread thread;
  protected Context context;
  /**
   * Shared with the code that sets task.state; checkControlFlags() locks on this object while it
   * reads and clears that state.
   */
  DownloadItem task;
  TransferListener callback;

  /**
   * Only stores the arguments and builds the thread; nothing runs until start() is called.
   */
  public DownloadThread(Context context, DownloadItem task, TransferListener callback) {
    this.context = context;
    this.task = task;
    this.callback = callback;
    thread = new Thread(this, "downloadThread");
  }

  /**
   * Called once the object (and a subclass's fields) is built, so run() on the new thread sees them.
   */
  void start() {
    thread.start();
  }
  
  /**
   * Clamps to 0..100 and returns 0 when the total is unknown or negative, so progress never
   * divides by zero; for example total 200 and current 50 give 100*50/200 = 25.
   */
  private int calculatePercent(long total, long current) {
    int percent = 0;
    if (total <= 0 || current <= 0) {
      percent = 0;
    } else if (current >= total) {
      percent = 100;
    } else {
      percent = (int) (100 * current / total);
    }
    return percent;
  }

  /**
   * Returns the count from InputStream.read, so -1 marks the end of the body for transferData().
   */
  private int readChunk(DownloadState state, byte[] buf, InputStream entityStream) throws DownloadException {
    try {
      return entityStream.read(buf);
    } catch (IOException e) {
      DebugLog.logError("DmDownloadThread","read error.");
      // Checked before the error is classified, so a pause or cancel that broke the read is
      // reported as that and not as a network failure.
      checkControlFlags();
      throw new DownloadException(this, getErrorStatus(state), "while reading response: " + e.toString(), e);
    }
  }

  /**
   * Maps each failure to a status: a bad argument gives 4 and a bad URI gives 6, both final, while
   * an I/O error goes through getErrorStatus() and may become the retry status 102.
   */
  private HttpResponse executeRequest(DownloadState state, HttpFetcher client, HttpRequest method) throws DownloadException {
    try {
      return client.execute(method);
    } catch (java.lang.IllegalArgumentException ex) {
      throw new DownloadException(this, 4, "while trying to execute request: "
          + ex.toString(), ex);
    } catch (IOException ex) {
      DebugLog.logError("DmDownloadThread","send request error.");
      checkControlFlags();
      throw new DownloadException(this, getErrorStatus(state), "while trying to execute request: " + ex.toString(),
          ex);
    } catch (java.net.URISyntaxException ex) {
      throw new DownloadException(this, 6, "while trying to execute request: "
          + ex.toString(), ex);
    }
  }

  /**
   * Same pattern as readChunk(): a pause or cancel wins over the I/O error, and other failures may
   * be retried.
   */
  private InputStream openEntityStream(DownloadState state, HttpResponse response) throws DownloadException {
    InputStream entityStream = null;
    try {
      entityStream = response.openStream();
    } catch (IOException ex) {
      DebugLog.logError("DmDownloadThread","open entity error.");
      checkControlFlags();
      throw new DownloadException(this, getErrorStatus(state), "while getting entity: " + ex.toString(), ex);
    }
    return entityStream;
  }

  private String normalizeUrl(String urlString) {
    try {
      int authEndIndex = -1;
      int authStartIndex = urlString.indexOf("://");
      if (authStartIndex > 0) {
        int authEndTempIndex = urlString.indexOf("/", authStartIndex + 3);
        if (authEndTempIndex > 0) {
          authStartIndex += 3;
          authEndIndex = urlString.indexOf(":", authStartIndex);
          int portIndex = -1;
          if (authEndIndex > 0 && authEndIndex < authEndTempIndex) {
            String port = urlString.substring(authEndIndex + 1, authEndTempIndex);
            try {
              portIndex = Integer.parseInt(port);
            } catch (Exception e) {
            }
          }
          // From here authEndIndex holds the parsed port number, or -1 when none was parsed (no
          // port, or not numeric).
          authEndIndex = portIndex;
        }
      }

      URL newUrl;
      if (authEndIndex != -1) {
        newUrl = new URL(urlString.replace(":" + authEndIndex, ""));
      } else {
        newUrl = new URL(urlString);
      }

      // Without a parsed port the URL's own port is kept; a port of -1 leaves it out of the result.
      URI uri = new URI(newUrl.getProtocol(), newUrl.getUserInfo(), newUrl.getHost(),
          authEndIndex != -1 ? authEndIndex : newUrl.getPort(), newUrl.getPath(),
          newUrl.getQuery(), newUrl.getRef());
      return uri.toURL().toString();
    } catch (java.net.URISyntaxException ex) {
      DebugLog.logDebug("DmDownloadThread", ex.getMessage());
    } catch (MalformedURLException ex) {
      DebugLog.logDebug("DmDownloadThread", ex.getMessage());
    }

    return urlString;
  }

  /**
   * Statuses 103 and 20, and any task whose state is 4, are all reported as 20 with no values;
   * every other status is written to the task together with the byte count.
   */
  private void reportStatus(int statusCode) {
    if (statusCode != 103 && statusCode != 20
        && task.state != 4) {
      ContentValues values = new ContentValues();
      values.put("status", statusCode);
      values.put("currentbytes", task.mCurrentBytes);
      // For unfinished downloads the value from the writer's MD5 updates is saved, which
      // performDownload() passes to safeInit() so a later resume continues the same digest.
      if (statusCode != 0 && task.md5 != null) {
        values.put("md5", task.md5);
      } else if (statusCode == 0) {
        if (task.md5Hex != null) {
          values.put("md5", task.md5Hex.getBytes());
        } else {
          values.put("md5", new byte[0]);
        }
        // APK details are read first through DmPackageUtils and, when that yields nothing, through
        // PackageManager.getPackageArchiveInfo on the downloaded file.
        if (task.mApkInfo == null && DownloadUtils.isApkFile(task.mLocalPath)) {
          DmPackageInfo info = DmPackageUtils.getInstance().getPackageInfo(task.mLocalPath);
          if (info != null) {
            task.mApkInfo = DmTransferUtils.makeApkInfo(info.versionCode, info.versionName, info.packageName);
            values.put("apkinfo", task.mApkInfo);
          } else {
            PackageManager pm = context.getPackageManager();
            PackageInfo pinfo = pm.getPackageArchiveInfo(task.mLocalPath, PackageManager.GET_ACTIVITIES);
            if (pinfo != null) {
              task.mApkInfo = DmTransferUtils.makeApkInfo(pinfo.versionCode, pinfo.versionName, pinfo.packageName);
              values.put("apkinfo", task.mApkInfo);
            }
          }
        }

        if (task.mApkInfo != null && task.channelRewrite == 0 && task.isZapyaNetwork()) {
          // When a target path is resolved, the task now points at pathTo, its MD5 is recomputed
          // from that file, and the downloaded file is deleted after the values are built.
          String pathTo = ApkPathResolver.resolveTargetPath(DmTransferUtils.getPkgNameFromApkInfo(task.mApkInfo),
              DmTransferUtils.getVersionCodeFromApkInfo(task.mApkInfo), task.mLocalPath);
          if (pathTo != null) {
            // change to new path.
            DebugLog.logVerbose("Marlow", "replace with new path:" + pathTo);
            File deleteFile = new File(task.mLocalPath);
            task.mLocalPath = pathTo;
            String md5 = FileHasher.getFileHash(pathTo, false);
            values.put("md5", md5.getBytes());
            values.put("path", pathTo);
            values.put("crew", 2);
            deleteFile.delete();
          }
        }
      }

      task.mStatus = statusCode;
      callback.updateTaskStatus(task, statusCode, values);
      if (DmZapyaSDK.debugMode) {
        DebugLog.logVerbose("DmDownloadThread", "result" + statusCode);
      }
    } else {
      task.mStatus = 20;
      callback.updateTaskStatus(task, task.mStatus, null);
    }
  }

  /**
   * Stores the connection state in state.networkType, which run() later uses to book traffic;
   * negative values stop the attempt with 11 for -2, 12 for -3 and 10 for any other.
   */
  private void checkNetwork(DownloadState state) throws DownloadException {
    state.networkType = task.getConnectionState();
    if (state.networkType < 0) {
      int netstatus = 10;
      if (state.networkType == -2) {
        netstatus = 11;
      } else if (state.networkType == -3) {
        netstatus = 12;
      }
      throw new DownloadException(this, netstatus, "network not work!");
    }
  }

  private void addRequestHeaders(DownloadState state, HttpRequest request) {
    // An open-ended range such as "bytes=1000-" asks for everything after the bytes already in the
    // temp file.
    if (state.resumeOffset > 0) {
      request.addHeader("Range", "bytes=" + state.resumeOffset + "-");
    }
    // Device headers are added only when isZapyaNetwork() is true.
    if (task.isZapyaNetwork()) {
      request.addHeader("User-Agent", DownloadUtils.getDeviceTag());
      request.addHeader("X-DEVID", DeviceInfo.substitute(DeviceInfo.getDeviceKey(context)));
      request.addHeader("X-IMEI", DeviceInfo.substitute(DeviceInfo.getImei(context)));
      request.addHeader("X-MAC", DeviceInfo.substitute(DeviceInfo.getSerial(context)));
    }
  }

  /**
   * The 64 KiB buffer matches the writer's buffer size in prepareFile(). Each chunk resets
   * retryCount, so the three retries in getErrorStatus() count only failures with no data between
   * them.
   */
  private void transferData(DownloadState state, InputStream entityStream) throws DownloadException {
    byte data[] = new byte[65536];
    for (;;) {
      int bytesRead = readChunk(state, data, entityStream);
      if (bytesRead == -1) {
        finishDownload(state);
        return;
      } else { // got data
        state.retryCount = 0;
        state.bytesThisSession += bytesRead;
        writeChunk(state, data, bytesRead);
        reportProgress(state);
        // Checked after every chunk, so a pause or cancel takes effect within one buffer of data.
        checkControlFlags();
      }
    }
  }

  /**
   * Sorts write failures by cause: unavailable storage gives 1, less than 64 KiB free gives 2, and
   * anything else gives 3.
   */
  private void writeChunk(DownloadState downloadState, byte[] data, int bytesRead) throws DownloadException {
    try {
      downloadState.writer.write(data, 0, bytesRead);
    } catch (IOException ex) {
      if (!DownloadUtils.isStorageAvailable(task.mLocalPath)) {
        throw new DownloadException(this, 1,
            "external media not mounted while writing destination file");
      }
      if (DownloadUtils.getAvailableSpace(task.mLocalPath) < 65536) {
        throw new DownloadException(this, 2,
            "insufficient space while writing destination file", ex);
      }
      throw new DownloadException(this, 3, "while writing destination file: " + ex.toString(), ex);
    }
  }

  /**
   * Lower-cases the type and drops parameters, so "Text/HTML; charset=UTF-8" becomes "text/html";
   * null input gives null.
   */
  private static String normalizeContentType(String type) {
    if (type != null) {
      String lowerCaseType = null;
      try {
        lowerCaseType = type.trim().toLowerCase(Locale.ENGLISH);
        final int semicolonIndex = lowerCaseType.indexOf(';');
        if (semicolonIndex != -1) {
          lowerCaseType = lowerCaseType.substring(0, semicolonIndex);
        }
      } catch (NullPointerException ex) {
        return null;
      }
      return lowerCaseType;
    }
    return null;
  }

  /**
   * States 1 (pause) and 4 (cancel) are cleared to 0 before throwing, while state 5 (stop) is left
   * set and throws 12 or 11 depending on isZapyaNetwork().
   */
  private void checkControlFlags() throws DownloadException {
    synchronized (task) {
      if (task.state == 1) {
        task.state = 0;
        throw new DownloadException(this, 7, "download paused by owner");
      } else if (task.state == 4) {
        task.state = 0;
        throw new DownloadException(this, 103, "download cancel by owner");
      } else if (task.state == 5) {
        if (task.isZapyaNetwork()) {
          throw new DownloadException(this, 12, "download stop by owner");
        }else
          throw new DownloadException(this, 11, "download stop by owner");
      }
    }
  }
  /**
   * Reports when the percent changes, when more than 4096 bytes have arrived since the last
   * report, or when any bytes have arrived and over 1500 ms have passed since it; this keeps
   * callbacks from firing on every chunk.
   */
  private void reportProgress(DownloadState state) {
    long now = System.currentTimeMillis();

    final int percent = calculatePercent(task.mTotalBytes, task.mCurrentBytes);
    if (percent != state.lastPercent || task.mCurrentBytes - state.lastReportedBytes > 4096 ||
        ((task.mCurrentBytes != state.lastReportedBytes) && (now - state.lastReportTime > 1500)
        )) {
      ContentValues values = new ContentValues();
      values.put("currentbytes", task.mCurrentBytes);
      // Adds only the time since the previous report and then moves startTime forward, so
      // escapeTime grows by each interval exactly once.
      task.escapeTime += (now - state.startTime);
      state.startTime = now;
      values.put("elapse", task.escapeTime);
      if (task.md5 != null) {
        values.put("md5", task.md5);
      }
      state.lastReportedBytes = task.mCurrentBytes;
      state.lastPercent = percent;
      state.lastReportTime = now;
      callback.updateTaskValues(task, values, true);
    }
  }

  /**
   * Redirects are followed only when isZapyaNetwork() is false. Otherwise a 3xx falls
   * through and fails as 5.
   */
  private void checkResponseCode(DownloadState state, HttpResponse response) throws DownloadException {
    final int statusCode = response.getStatusCode();
    if (!task.isZapyaNetwork() &&
            (statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || statusCode == HttpURLConnection.HTTP_SEE_OTHER || statusCode == 307)) {
      // handleRedirect() always throws, so the 200/206 check below is never reached for a followed
      // redirect.
      handleRedirect(state, response, statusCode);
    }

    // Both 200 and 206 are accepted, the latter being the reply to a Range request.
    if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_PARTIAL) {
      handleOtherStatus(response);
    }
  }

  private void handleRedirect(DownloadState state, HttpResponse response, int statusCode) throws DownloadException {
    String location = response.getHeader("Location");
    // The count lives in the DownloadState passed in, and no Location header or more than 7
    // redirects fails with status 5.
    state.redirectCount++;
    if (location != null && state.redirectCount <= 7) {
      String newUri;

      try {
        newUri = new URI(state.url).resolve(new URI(location)).toString();
      } catch (URISyntaxException e) {
        throw new DownloadException(this, 4, "Couldn't resolve redirect URI");
      }
      state.url = newUri;
      // Only 301 and 303 make the new URL persistent on the task; 302 and 307 change just
      // state.url.
      if (statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
        task.mUrl = newUri;
        ContentValues values = new ContentValues();
        values.put("url", task.mUrl);
        callback.updateTaskValues(task, values, false);
      }

      // Status 102 makes run() wait 2 seconds and send the next request to the new state.url.
      throw new DownloadException(this, 102, "redirect retry");
    }
    throw new DownloadException(this, 5, "http response status :"+response.getStatusCode());
  }

  private void handleOtherStatus(HttpResponse response) throws DownloadException {
    DebugLog.logInfo("DmDownloadThread", "http response status :"+response.getStatusCode());
    throw new DownloadException(this, 5, "http response status :"+response.getStatusCode());
  }

  /**
   * Closing the writer pushes its buffered bytes through onWrite(), so mCurrentBytes and the MD5
   * are complete before the size check and digest below.
   */
  private void finishDownload(DownloadState state) throws DownloadException {
    try {
      if (state.writer != null) {
        state.writer.flush();
        state.writer.close();
        state.writer = null;
      }
    } catch (IOException ex) {
      if (!DownloadUtils.isStorageAvailable(task.mLocalPath)) {
        throw new DownloadException(this, 1,
            "external media not mounted while writing destination file");
      }
      if (DownloadUtils.getAvailableSpace(task.mLocalPath) < 65536) {
        throw new DownloadException(this, 2,
            "insufficient space while writing destination file", ex);
      }
      throw new DownloadException(this, 3, "while writing destination file: " + ex.toString(), ex);
    }

    // check file size match with header
    File f = DmCompatibleFile.fromPath(state.tempPath);
    // A negative total (length unknown) skips the check; otherwise a short or long file is treated
    // like a dropped connection and may be retried.
    if (task.mTotalBytes >= 0 && f.length() != task.mTotalBytes) {
      if(DmZapyaSDK.debugMode)
        DebugLog.logError("DmDownloadThread", "file size" + f.length() + "src size" + task.mTotalBytes);
      checkControlFlags();
      throw new DownloadException(this, getErrorStatus(state), "closed socket before end of file");
    }

    // rename file
    File newFile = DmCompatibleFile.fromPath(state.finalPath);
    // Any existing file at the final path is deleted first so the rename can replace it.
    if(newFile.exists())
      newFile.delete();
    if (!f.renameTo(newFile)) {
      if (!DownloadUtils.isStorageAvailable(task.mLocalPath)) {
        throw new DownloadException(this, 1,
            "external media not mounted while writing destination file");
      }
      throw new DownloadException(this, 3, "Rename error");
    }

    // The digest is taken only after a successful rename, and reportStatus(0) stores it as hex.
    task.md5Hex = DmMD5.byteHEX(state.md5Context.safeDigest());
    if (DmZapyaSDK.debugMode) {
      DebugLog.logVerbose("DmDownloadThread", "md5 is " + task.md5Hex);
    }
  }

  private void handleResponseHeaders(DownloadState state, HttpResponse response) throws DownloadException {
    // A server that ignores Range answers without Content-Range, so the offset falls back to 0 and
    // prepareFile() truncates the temp file.
    if (state.resumeOffset > 0 && response.getHeader("Content-Range") == null) {
      state.resumeOffset = 0;
      DebugLog.logError("DmDownloadThread", "can't resume download");
    }

    String filename = task.mLocalPath;
    // Headers are only used to name the file and learn its size when the task has no recorded
    // progress (mCurrentBytes below 0).
    if (task.mCurrentBytes < 0) {
      // Collect file naming hints from the response headers
      String headerValue;
      if ((headerValue = response.getHeader("Content-Disposition")) != null) {
        state.contentDisposition = (headerValue);
      }
      if ((headerValue = response.getHeader("Content-Location")) != null) {
        state.contentLocation = headerValue;
      }

      if (state.mimeType == null) {
        if ((headerValue = response.getHeader("Content-Type")) != null) {
          state.mimeType = normalizeContentType(headerValue);
        }
      }

      String transferEncoding = response.getHeader("Transfer-Encoding");
      // Content-Length is trusted only without Transfer-Encoding and is added to the resume
      // offset, so an offset of 1000 with a length of 4000 gives a total of 5000.
      if (transferEncoding == null) {
        String contentLength = response.getHeader("Content-Length");
        if (contentLength != null) {
          state.totalLength = Long.parseLong(contentLength) + state.resumeOffset;
        }
      }

      try {
        filename = DownloadUtils.resolveDownloadPath(context, task.mUrl, task.mLocalPath,
                state.contentDisposition, state.contentLocation, state.mimeType, task.mCategory);
      } catch (DownloadUtils.DownloadException ex) {
        DebugLog.logError("DmDownloadThread", ex.mMessage);
        throw new DownloadException(this, ex.mStatus, ex.mMessage);
      }
    }

    // The task and the listener are updated only when the path, total or current count actually
    // changed, so prepareFile() and reportProgress() see the values used for this attempt.
    if (!filename.equals(task.mLocalPath) || task.mTotalBytes != state.totalLength
        || task.mCurrentBytes != state.resumeOffset) {
      task.mLocalPath = filename;
      task.mTotalBytes = state.totalLength;
      task.mCurrentBytes = state.resumeOffset;
      ContentValues values = new ContentValues();
      values.put("path", filename);
      values.put("totalbytes", task.mTotalBytes);
      values.put("currentbytes", task.mCurrentBytes);
      callback.updateTaskValues(task, values, false);
    }
  }

  /**
   * Decides whether an I/O failure is retried: a missing peer on isZapyaNetwork(), or no active
   * network otherwise, ends it with 12, 11 or 10. Else it counts up retryCount and returns 102
   * three times in a row, then 4.
   */
  private int getErrorStatus(DownloadState state) {
    if (task.isZapyaNetwork()) {
      if (!DownloadUtils.hasUserByImei(task.mDevice)) {
        return 12;
      }
    } else if (DownloadUtils.getActiveNetworkType(context) == null) {
      return task.mNetwork == 1 ? 11
          : 10;
    }

    final int retryStatus;
    if (state.retryCount < 3) {
      state.retryCount++; // retry up to 3 times
      retryStatus = 102;
    } else {
      retryStatus = 4;
    }
    return retryStatus;
  }

  /**
   * Returns true only when nothing is left to fetch; otherwise it leaves resumeOffset at the
   * number of bytes to keep.
   */
  private boolean tryResume(DownloadState state) throws DownloadException {
    final File file;
    if (task.mCurrentBytes >= 0) { // task has download some bytes, try to resume
      file = DmCompatibleFile.fromPath(task.mLocalPath + ".dm");
      if (file.exists()) {
        state.resumeOffset = file.length();
        // With 500 bytes recorded, a 400-byte temp file is deleted and the download starts over,
        // while a 600-byte one resumes at 500 and the extra bytes are overwritten.
        if (state.resumeOffset < task.mCurrentBytes) { // temp file is shorter than recorded, start over
          file.delete();
          state.resumeOffset = 0;
        } else if (state.resumeOffset > task.mCurrentBytes) { // resume from the recorded position
          state.resumeOffset = task.mCurrentBytes;
        } else if (task.mTotalBytes >= 0 && state.resumeOffset >= task.mTotalBytes) { // whole file is already there
          task.mCurrentBytes = task.mTotalBytes;
          state.tempPath = task.mLocalPath + ".dm";
          state.finalPath = task.mLocalPath;
          DebugLog.logVerbose("DmDownloadThread", "already done " + state.tempPath);
          finishDownload(state);
          return true;
        }
      }
    } else if (task.mTotalBytes == 0 && task.isZapyaNetwork()) {
      return true; // empty file
    }
    return false;
  }

  private void prepareFile(DownloadState state) throws DownloadException {
    try { // check storage space for the remaining bytes
      // Space is checked only for the bytes still to come; an unknown total checks for 0.
      DownloadUtils.checkStorageMounted(state.totalLength < 0 ? 0 : (state.totalLength -state.resumeOffset), task.mLocalPath);
    } catch (DownloadUtils.DownloadException ex) {
      throw new DownloadException(this, ex.mStatus, ex.mMessage);
    }
    state.tempPath = task.mLocalPath + ".dm";
    state.finalPath = task.mLocalPath;
    File f = DmCompatibleFile.fromPath(state.tempPath);
    if (!f.exists()) {
      try {
        f.createNewFile();
      } catch (IOException e) {
        if(DmZapyaSDK.debugMode)
          DebugLog.logError("DmDownloadThread", "CREATE FILE ERROR", e);
        throw new DownloadException(this, 3, "create new file error");
      }
    } else if (state.resumeOffset == 0) { // file exists, delete file
      f.delete();
      try {
        f.createNewFile();
      } catch (IOException e) {
        throw new DownloadException(this, 3, "create new file error");
      }
    }
    try {
      // The writer starts at resumeOffset and calls onWrite() with state as its object, which is
      // how the MD5 and byte count follow the data written.
      state.writer = new BufferedFileWriter(f, 65536, state.resumeOffset, this, state);
    } catch (FileNotFoundException ex) {
      throw new DownloadException(this, 3, "create new file error");
    } catch (Exception ex) {
      throw new DownloadException(this, 3, "seek file error");
    }

    if (state.resumeOffset == 0) {
      // A fresh download drops the digest seeded from task.md5, so the MD5 covers the file from
      // its first byte.
      state.md5Context.safeReset();
    }
  }

  /**
   * Returns a final status for run(); every failure is a DownloadException carrying its status,
   * and any other Throwable becomes 6.
   */
  public int performDownload(DownloadState state, HttpFetcher client) {
    HttpRequest request;
    HttpResponse response = null;

    request = new HttpRequest();
    // The MD5 context is seeded before tryResume(), because a file that is already complete goes
    // straight to finishDownload(), which needs the digest.
    state.md5Context = new DmMD5();
    state.md5Context.safeInit(task.md5);

    state.reset();
    state.totalLength = task.mTotalBytes; // start from the stored total size
    try {
      if (tryResume(state)) { // nothing left to download
        return 0;
      }
      // start a new downloading
      if (task.isZapyaNetwork()) {
        request.url = DownloadUtils.resolveHostUrl(state.url);
      } else {
        request.url = normalizeUrl(state.url);
      }
      addRequestHeaders(state, request);

      checkNetwork(state);
      // execute request
      response = executeRequest(state, client, request);
      // Keeps the open response on the task while the body is read.
      task.transferTask = response;
      // check http response
      checkResponseCode(state, response);

      // read data from http response
      InputStream entityStream = openEntityStream(state, response);
      // Must come before prepareFile(), which uses the path, total length and resume offset set
      // here.
      handleResponseHeaders(state, response);
      prepareFile(state);
      transferData(state, entityStream);
      // download complete
      return 0;
    } catch (DownloadException we) {
      if(DmZapyaSDK.debugMode)
        DebugLog.logError("DmDownloadThread", "", we);
      return we.mFinalStatus;
    } catch (Throwable th) {
      if(DmZapyaSDK.debugMode)
        DebugLog.logError("DmDownloadThread", "", th);
      return 6;
    } finally {
      if (response != null) {
        response.close();
      }

      try {
        if (state.writer != null) {
          state.writer.flush();
          state.writer.close();
        }
        state.writer = null;
      } catch (IOException ex) {
        // Ignore
      }

      state.md5Context.safeReset();
    }
  }

  /**
   * Protected so a subclass can supply another client; run() builds it once and reuses it for
   * every retry.
   */
  protected HttpFetcher createHttpClient() {
    return new HttpFetcher(task.isZapyaNetwork(), 10000, 10000);
  }

  /**
   * Called by BufferedFileWriter with the DownloadState given in prepareFile(); it adds each
   * written block to the running MD5 and to mCurrentBytes.
   */
  @Override
  public void onWrite(Object obj, byte[] data, int offset, int length) {
    DownloadState state = (DownloadState) obj;
    task.md5 = state.md5Context.safeUpdate(data, offset, length);
    task.mCurrentBytes += length;
  }

  /**
   * Polls every 50 ms while waiting out the 2-second retry delay and checks the control flags on
   * each pass, so a pause or cancel is seen during the wait. Any status other than 102 ends the
   * loop after reportStatus().
   */
  @Override
  public void run() {
    if(DmZapyaSDK.debugMode)
      DebugLog.logVerbose("DmDownloadThread", "run!");
    callback.updateTask(task);
    task.sendStatusBroadcast(0);
    if (DownloadUtils.isFeatureDisabled()) {
      Process.setThreadPriority(5);
    }
    
    HttpFetcher client;
    client = createHttpClient();
    DownloadState state = new DownloadState();
    state.startTime = System.currentTimeMillis();
    state.url = task.mUrl;
    long waitUntil = 0;
    while (true) {
      if (waitUntil > 0) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
        }
        if (waitUntil <= System.currentTimeMillis()) {
          waitUntil = 0;
        }
      }

      if (waitUntil == 0) {
        int finalStatus = performDownload(state, client);
        if (finalStatus != 102) {
          reportStatus(finalStatus);
          break;
        }
        // retry after a short delay
        waitUntil = System.currentTimeMillis() + 2000;
      }
      try {
        checkControlFlags();
      } catch (DownloadException ex) {
        reportStatus(ex.mFinalStatus);
        break;
      }
    }

    // Bytes from this run are booked as traffic according to the network type found by the last
    // checkNetwork(); types other than 1, 2 or 3 are not booked.
    if (state.bytesThisSession != 0) {
      if (state.networkType == 1) {
        TrafficUpdater.updateTraffic(context, 0, 0, 0, state.bytesThisSession, 0, 0);
      } else if (state.networkType == 2) {
        TrafficUpdater.updateTraffic(context, 0, state.bytesThisSession, 0, 0, 0, 0);
      } else if (state.networkType == 3) {
        TrafficUpdater.updateTraffic(context, 0, 0, 0, 0, 0, state.bytesThisSession);
      }
    }
    
    // The broadcast with 1 and clearing started close the run that began with the broadcast with
    // 0.
    task.sendStatusBroadcast(1);
    task.started = false;
  }
}
