/*
 * Sends log messages to Android logcat and, when DmZapyaSDK.debugMode is set, also queues each one
 * to a shared LogWriter that appends it to a file. Error, warning and info lines always reach
 * logcat, while debug, verbose and stack-trace output appear only in debug mode. File output is
 * dropped until enable() has started the writer.
 */
package com.brivanix.sdk.broadcast;

import android.util.Log;

import com.brivanix.sdk.api.DmZapyaSDK;

/**
 * 调试日志。
 */
public class DebugLog {
	/**
	 * One writer is shared by every logging method, and submit() ignores records until enable()
	 * has run in debug mode.
	 */
	private static LogWriter logWriter = new LogWriter();

	public static void enable() {
		logWriter.start();
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, threadPrefix() + msg);
		if (DmZapyaSDK.debugMode) {
			logWriter.submit("e", tag, msg, null);
		}
	}

	public static void logError(String tag, String msg, Throwable e) {
		Log.e(tag, threadPrefix() + msg, e);
		if (DmZapyaSDK.debugMode) {
			logWriter.submit("e", tag, msg, e);
		}
	}

	public static void logWarn(String tag, String msg, Throwable e) {
		Log.w(tag, threadPrefix() + msg, e);
		if (DmZapyaSDK.debugMode) {
			logWriter.submit("w", tag, msg, e);
		}
	}

	/**
	 * In debug mode this yields e.g. "[main-1]" for thread main with id 1, otherwise an empty
	 * string, so release logcat lines carry no prefix.
	 */
	public static String threadPrefix() {
		if (DmZapyaSDK.debugMode) {
			return "[" + Thread.currentThread().getName() + "-" + Thread.currentThread().getId() + "]";
		} else {
			return "";
		}
	}

	public static void logWarn(String tag, String msg) {
		Log.w(tag, threadPrefix() + msg);
		if (DmZapyaSDK.debugMode) {
			logWriter.submit("w", tag, msg, null);
		}
	}

	public static void logInfo(String tag, String msg) {
		Log.i(tag, threadPrefix() + msg);
		if (DmZapyaSDK.debugMode) {
			logWriter.submit("i", tag, msg, null);
		}
	}

	public static void logDebug(String tag, String msg) {
		if (DmZapyaSDK.debugMode) {
			Log.d(tag, threadPrefix() + msg);
		}
		if (DmZapyaSDK.debugMode) {
			logWriter.submit("d", tag, msg, null);
		}
	}

	public static void logVerbose(String tag, String msg) {
		if (DmZapyaSDK.debugMode) {
			Log.v(tag, threadPrefix() + msg);
		}
		if (DmZapyaSDK.debugMode) {
			logWriter.submit("v", tag, msg, null);
		}
	}

	public static void logStackTrace(String tag, String msg) {
		if (DmZapyaSDK.debugMode) {
			StringBuilder sb = new StringBuilder();
			sb.append(threadPrefix()).append(msg).append(" stacktrace:\n");
			// The whole trace goes out as a single entry with one indented frame per line, and the
			// file copy keeps the thread prefix because it is part of the text.
			for (StackTraceElement e: Thread.currentThread().getStackTrace()) {
				sb.append("    " + e + "\n");
			}
			String log = sb.toString();
			Log.v(tag, log);
			if (DmZapyaSDK.debugMode) {
				logWriter.submit("v", tag, log, null);
			}
		}
	}
}
