package com.brivanix.transfer.download;

/**
 * Extends Throwable rather than Exception. performDownload catches it before its Throwable
 * fallback. LocalTask and DownloadThread both read the status from mFinalStatus.
 */
class DownloadException extends Throwable {
	public int mFinalStatus;

	final DownloadThread owner; // the owner DownloadThread (a LocalTask for directories)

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

	public DownloadException(DownloadThread owner, String message, int errorCode) {
		this(owner, errorCode, message);
	}
	
	@Override
	public String toString(){
		StringBuilder sb=new StringBuilder();
		sb.append(super.toString());
		sb.append(", errorCode :"+mFinalStatus);
		return sb.toString();
	}
}
