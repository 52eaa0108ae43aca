package com.pribetra.plugin.util;

/**
 * Logging entry points for the verbose, debug, info, warning and error levels, each with and
 * without a throwable. Every method body is empty, so calls have no effect whatever debugEnabled
 * holds.
 */
public final class Logger {
	private static boolean debugEnabled;

	public static void logVerbose(String tag) {
	}

	public static void logVerbose(String tag, String msg) {
	}

	private static void logVerboseThrowable(String tag, String msg, Throwable tr) {
	}

	public static void logDebug(String tag, String msg) {
	}

	private static void logDebugThrowable(String tag, String msg, Throwable tr) {
	}

	public static void logInfo(String tag, String msg) {
	}

	private static void logInfoThrowable(String tag, String msg, Throwable tr) {
	}

	private static void logWarning(String tag, String msg) {
	}

	private static void logWarningThrowable(String tag, String msg, Throwable tr) {
	}

	private static void logError(String tag, String msg) {
	}

	private static void logErrorThrowable(String tag, String msg, Throwable tr) {
	}
}
