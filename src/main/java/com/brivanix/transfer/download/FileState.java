/*
 * Tracks the directory entry being downloaded: its sequence number, name, length, type, open
 * writer and bytes written so far.
 */
package com.brivanix.transfer.download;

import com.brivanix.transfer.io.BufferedFileWriter;

class FileState {

	final LocalTask owner;

	public BufferedFileWriter writer;

	public boolean isDir;

	public long length;

	public int seq;

	public String name;

	public long currentBytes;

	FileState(LocalTask owner) {
		this.owner = owner;
		isDir = false;
	}
}
