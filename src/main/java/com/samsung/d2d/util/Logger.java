/*
 * Writes log lines through android.util.Log under one fixed tag, each prefixed with
 * "[class:method] :::". Every method is gated by the constant enabled flag, which is false, so no
 * call reaches Log. The public methods share createMessage to build the prefix, passing ":::" as
 * its message, then append the caller's text or a stack trace.
 */
package com.samsung.d2d.util;

import android.util.Log;

public class Logger {
	private static final String TAG = "GalleryCamera";
	/**
	 * A compile-time constant, so each if (enabled) body below is skipped and nothing is logged
	 * while it stays false.
	 */
	private static final boolean enabled = false;


	/**
	 * Example: ("SApp", "inject", ":::") yields "[SApp:inject] :::"; the callers then append their
	 * text with no space, so a message "x" is logged as "[SApp:inject] :::x".
	 */
	private static String createMessage(String className, String methodName, String message) {
		StringBuffer sb = new StringBuffer();
		sb.append("[").append(className).append(":").append(methodName).append("] ").append(message);
		return sb.toString();
	}

	public static void error(String className, String methodName, String message) {
		if (enabled) {
			Log.e(TAG, createMessage(className, methodName, ":::") + message);
		}
	}

	public static void error(String className, String methodName, Throwable tr) {
		if (enabled) {
			// getStackTraceString turns the throwable's full stack trace into text, so the
			// exception is logged in place of a message.
			Log.e(TAG, createMessage(className, methodName, ":::") + android.util.Log.getStackTraceString(tr));
		}
	}

	public static void debug(String className, String methodName, String message) {
		if (enabled) {
			Log.d(TAG, createMessage(className, methodName, ":::") + message);
		}
	}

	public static void info(String className, String methodName, String message) {
		if (enabled) {
			Log.i(TAG, createMessage(className, methodName, ":::") + message);
		}
	}
	
	public static void verbose(String className, String methodName, String message) {
		if (enabled) {
			Log.v(TAG, createMessage(className, methodName, ":::") + message);
		}
	}
	
	public static void warning(String className, String methodName, String message) {
		if (enabled) {
			Log.w(TAG, createMessage(className, methodName, ":::") + message);
		}
	}
}
