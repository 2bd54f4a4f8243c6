package com.brivanix.transfer.download;

class DownloadState {

	final LocalTask localTask;

	public long currentBytes;

	public int segmentBytes = 0;

	public long startTime = 0;

	public long lastReportTime = 0;

	public int lastPercent = 0;
	
	public long lastReportBytes=0;

	public int errorCode;

	public String url;

	public FileState fileState;

	public byte[] md5;

	public Object md5Context;

	DownloadState(LocalTask localTask) {
		this.localTask = localTask;
	}
}
