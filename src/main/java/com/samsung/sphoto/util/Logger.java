/*
 * Formats messages as "[class:method] message" and passes them to android.util.Log at the level
 * each method names, but only when enabled is true. Because enabled is a false constant, every
 * call returns without logging.
 */
package com.samsung.sphoto.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "GalleryCamera";
    private static final boolean enabled = false;

    /**
     * For example, ("ExifUtil", "setOrientation", "Invalid length") gives
     * "[ExifUtil:setOrientation] Invalid length".
     */
    private static String createMessage(String className, String methodName, String message) {
        StringBuffer sb = new StringBuffer();
        sb.append("[").append(className).append(":").append(methodName).append("] ").append(message);
        return sb.toString();
    }

    public static void d(String className, String methodName, String message) {
        if (enabled) {
            Log.d(TAG, createMessage(className, methodName, message));
        }
    }

    public static void error(String className, String methodName, String message) {
        if (enabled) {
            Log.e(TAG, createMessage(className, methodName, message));
        }
    }

    public static void info(String className, String methodName, String message) {
        if (enabled) {
            Log.i(TAG, createMessage(className, methodName, message));
        }
    }

    public static void verbose(String className, String methodName, String message) {
        if (enabled) {
            Log.v(TAG, createMessage(className, methodName, message));
        }
    }

    public static void warning(String className, String methodName, String message) {
        if (enabled) {
            Log.w(TAG, createMessage(className, methodName, message));
        }
    }

    /**
     * Logs only the throwable's localized message, with no stack trace.
     */
    public static void error(String className, String methodName, Throwable tr) {
        if (enabled) {
            Log.e(TAG, createMessage(className, methodName, tr.getLocalizedMessage()));
        }
    }
    
    /**
     * Unlike the other methods, it uses the caller's class name as the log tag instead of TAG.
     */
    public static void debug(String className, String methodName, String message) {
        if (enabled) {
            Log.d(className, createMessage(className, methodName, message));
        }
    }
}
