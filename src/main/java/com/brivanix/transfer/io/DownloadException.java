package com.brivanix.transfer.io;

public class DownloadException extends Exception {
    public String mMessage;
    public int mStatus;

    public DownloadException(int status, String message) {
        this.mStatus = status;
        this.mMessage = message;
    }
}
