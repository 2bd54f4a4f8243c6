package com.brivanix.transfer.download;

import com.brivanix.sdk.jni.DmMD5;
import com.brivanix.transfer.io.BufferedFileWriter;

/**
 * Mutable state shared by the attempts of one run. reset() clears only the per-attempt part.
 */
public class DownloadState {
  final LocalTask localTask;

  public String url;

  /* LocalTask's directory state: bytes of the whole directory, of this run, and of the file */
  public long currentBytes;
  public int segmentBytes = 0;
  public int errorCode;
  public FileState fileState;

  /* State during the download */
  public String contentDisposition;
  /**
   * The Content-Location header
   */
  public String contentLocation;

  /**
   * How many times the current request has been retried since data was last
   * received.
   */
  public int retryCount = 0;

  /*
   * The MIME type of the file (or at least a 'normalized' version of it, i.e.
   * no ';charset=' junk)
   */
  public String mimeType;

  /**
   * Total size of the file we're going to retrieve, or -1 if it is unknown
   */
  public long totalLength;

  /*
   * Connectivity type of the network in use, or -1 if unknown
   */
  public int networkType;

  /* Total # of bytes actually read */
  public long bytesThisSession;

  /**
   * Time at which the elapsed download time was last accounted.
   */
  public long startTime = 0;

  /**
   * How many times have we been redirected? Too many redirects fail the
   * download.
   */
  public int redirectCount = 0;
  /**
   * Timestamp of the last progress report.
   */
  public long lastReportTime = 0;

  /**
   * the last time we reported the # of bytes downloaded.
   */
  public long lastReportedBytes = 0;

  /**
   * The last reported download progress percent value.
   */
  public int lastPercent = 0;

  /**
   * Bytes already in the temp file. A non-zero value sends a Range request.
   */
  public long resumeOffset = 0;
  public String tempPath;
  public String finalPath;

  /** Saved digest state (LocalTask's, kept as bytes in the row's md5 column). */
  public byte[] md5;
  /** The running digest. */
  public DmMD5 md5Context;
  public BufferedFileWriter writer = null;

  public DownloadState() {
    this(null);
  }

  DownloadState(LocalTask localTask) {
    this.localTask = localTask;
    reset();
  }

  /**
   * Leaves url, retryCount, redirectCount, bytesThisSession, startTime, md5, writer and LocalTask's
   * fields unchanged.
   */
  void reset() {
    resumeOffset = 0;
    contentDisposition = null;
    contentLocation = null;
    mimeType = null;
    lastReportTime = 0L;
    lastReportedBytes = 0;
    totalLength = -1;
    networkType = -1;
    lastPercent = 0;
  }
}
