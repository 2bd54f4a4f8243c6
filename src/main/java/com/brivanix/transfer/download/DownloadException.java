package com.brivanix.transfer.download;

/**
 * Extends Throwable rather than Exception. performDownload catches it before its Throwable
 * fallback. LocalTask reads errorCode, DownloadThread reads mFinalStatus; both hold the status.
 */
class DownloadException extends Throwable {
	public int mFinalStatus;

	public int errorCode = 0;

	final DownloadThread owner; // the owner DownloadThread (a LocalTask for directories)

	/**
	 * Construct a new DownloadException.
	 */
	public DownloadException(DownloadThread owner, int finalStatus, String message) {
		super(message);
		this.owner = owner;
		mFinalStatus = finalStatus;
		errorCode = finalStatus;
	}

	public DownloadException(DownloadThread owner, int finalStatus, String message, Throwable throwable) {
		super(message, throwable);
		this.owner = owner;
		mFinalStatus = finalStatus;
		errorCode = finalStatus;
	}

	public DownloadException(DownloadThread owner, String message, int errorCode) {
		this(owner, errorCode, message);
	}
	
	@Override
	public String toString(){
		StringBuilder sb=new StringBuilder();
		sb.append(super.toString());
		sb.append(", errorCode :"+errorCode);
		return sb.toString();
	}
}
