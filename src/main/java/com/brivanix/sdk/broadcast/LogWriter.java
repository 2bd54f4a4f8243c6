package com.brivanix.sdk.broadcast;

import com.brivanix.sdk.api.DmZapyaSDK;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class LogWriter {
	// 日志写到这个文件中。
	OutputStream output;
	// 输出线程。
	private ExecutorService executor;
	
	private boolean enabled;
	
	/**
	 * 开启日志。
	 */
	public void start() {
		if (DmZapyaSDK.debugMode) {
			if (executor == null) {
				executor = Executors.newSingleThreadExecutor();
			}
			enabled = true;
		}
	}
	
	/**
	 * 写日志。
	 * 
	 * @param level 日志级别
	 * @param tag 日志标签
	 * @param msg 日志消息
	 * @param e 异常 (可选)
	 */
	public void submit(String level, String tag, String msg, Throwable e) {
		if (!enabled || msg == null || level == null || tag == null) {
			return;
		}
		long timestamp = System.currentTimeMillis();
		LogWriteTask task = new LogWriteTask(this, tag, msg, level, timestamp, e);
		executor.execute(task);
	}
}
