package com.zennolor.ap.hebd.ford.util;

import android.content.Context;

/**
 * Logging entry points. All methods are no-ops.
 */
public final class Logger {
	
	public static void log(String tag, String message) { }
	public static void logError(String tag, String message) { }
	public static void logWarning(String tag, String message) { }
	
	/**
	 * The Context argument is dropped along with the tag and message.
	 */
	public static void logWithContext(Context context, String tag, String message) { }
	public static void write(Context context, String tag, String message) { }
}
