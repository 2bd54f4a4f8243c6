package com.brivanix.transfer.io;

public interface WriteCallback {
    void onWrite(Object tag, byte[] data, int offset, int count);
}
