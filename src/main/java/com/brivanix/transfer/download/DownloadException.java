package com.brivanix.transfer.download;

class DownloadException extends Throwable {

	final LocalTask localTask;

	public int errorCode = 0;

	public DownloadException(LocalTask localTask, String message, int errorCode) {
		super(message);
		this.localTask = localTask;
		this.errorCode=errorCode;
	}
	
	@Override
	public String toString(){
		StringBuilder sb=new StringBuilder();
		sb.append(super.toString());
		sb.append(", errorCode :"+errorCode);
		return sb.toString();
	}
}
