package com.brivanix.transfer.download;

/**
 * Extends Throwable rather than Exception. performDownload catches it before its Throwable
 * fallback.
 */
class DownloadException extends Throwable {
  public int mFinalStatus;
  final DownloadThread owner; // the owner DownloadThread


  /**
   * Construct a new DownloadException.
   */
  public DownloadException(DownloadThread owner, int finalStatus, String message) {
    super(message);
    this.owner = owner;
    mFinalStatus = finalStatus;
  }

  public DownloadException(DownloadThread owner, int finalStatus, String message, Throwable throwable) {
    super(message, throwable);
    this.owner = owner;
    mFinalStatus = finalStatus;
  }
}
