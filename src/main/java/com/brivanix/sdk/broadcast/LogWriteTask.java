/*
 * Writes one log record to a file held in its LogWriter's output field. On first use it opens that
 * file under a directory named by the current date, with a time-of-day file name. Later tasks
 * reuse the same stream. Each record is the timestamp, the level in angle brackets, the tag in
 * square brackets, the message, and an optional stack trace.
 */
package com.brivanix.sdk.broadcast;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

class LogWriteTask implements Runnable {
	final LogWriter writer;
	// 日志标签。
	private final String tag;
	// 日志消息。
	private final String message;
	// 日志等级 
	private final String level;
	// 日志时间。
	private final long timeMillis;
	// 此日志出现异常。
	private final Throwable error;
	
	LogWriteTask(LogWriter writer, String tag, String message, String level, long timeMillis, Throwable error) {
		this.writer = writer;
		this.tag = tag;
		this.message = message;
		this.level = level;
		this.timeMillis = timeMillis;
		this.error = error;
	}
	
	@Override
	public void run() {
		// Incomplete records are skipped without writing anything.
		if (tag == null || message == null || level == null) {
			return;
		}
		// If the file cannot be opened, output stays null and this record is lost, so the next
		// task tries to open it again.
		if (writer.output == null) {
			try {
				Date date = new Date();
				String dateDirName = new SimpleDateFormat("yyyy-MM-dd").format(date);
				File logDir = new File("/sdcard/zapya/.log/" + dateDirName);
				logDir.mkdirs();
				String logFileName = new SimpleDateFormat("HH-mm-ss-SSS").format(date);
				File logFile = new File(logDir, logFileName);
				if (!logFile.exists()) {
					logFile.createNewFile();
				}
				writer.output = new BufferedOutputStream(new FileOutputStream(logFile));
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		
		if (writer.output != null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss-SSS");
				// The time is the one taken at submission, not when this task runs, so queued
				// records keep their real times.
				writer.output.write(sdf.format(new Date(timeMillis)).getBytes());
				writer.output.write(":<".getBytes());
				writer.output.write(level.getBytes());
				writer.output.write(">".getBytes());
				writer.output.write("[".getBytes());
				writer.output.write(tag.getBytes());
				writer.output.write("]".getBytes());
				writer.output.write(message.getBytes());
				writer.output.write("\n".getBytes());
				if (error != null) {
					writer.output.write(Log.getStackTraceString(error).getBytes());
					writer.output.write("\n".getBytes());
				}
				// Flushing after every record makes each entry reach the file even though the
				// stream is never closed here.
				writer.output.flush();
			} catch (IOException e) {
			}
		}
	}
}
