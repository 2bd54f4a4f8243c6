/*
 * Holds one row from a cid range query; getIndex strips the device part, leaving cid modulo
 * 100000000.
 */
package com.brivanix.transfer.provider;

/**
 * Query by cid
 */
public class TransferRecord {
    public long cid;
    public long pos;
    public String title;
    public String path;
    public String json;

    public int getIndex() {
        return (int) (cid % 100000000L);
    }
}
