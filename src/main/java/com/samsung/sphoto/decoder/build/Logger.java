/*
 * Formats log lines as "[class:method] message" under one fixed tag and sends them to Android's
 * log at the error, debug, info, verbose or warning level. Each method first checks the enabled
 * constant, which is false, so as written nothing is logged. Debug and verbose also require the
 * tag to be loggable at their level.
 */
package com.samsung.sphoto.decoder.build;

public class Logger {
    /**
     * All six logging methods return without output while this is false.
     */
    private static final boolean enabled = false;
    private static final String TAG = "GalleryCamera";

    /**
     * Builds the line with the prefix; class "Logger", method "debug" and message "hi" give
     * "[Logger:debug] hi".
     */
    private static String createMessage(String className, String methodName, String msg) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append(className);
        buffer.append(":");
        buffer.append(methodName);
        buffer.append("] ");
        buffer.append(msg);
        return buffer.toString();
    }
    
    public static void error(String className, String methodName, String msg) {
        if(enabled) {
            android.util.Log.e(TAG, createMessage(className, methodName, msg));
        }
    }

    public static void error(String className, String methodName, Throwable tr) {
        if(enabled) {
            // The throwable's stack trace follows the prefix, which is given an empty message.
            android.util.Log.e(TAG, createMessage(className, methodName, ""), tr);
        }
    }

    public static void debug(String className, String methodName, String msg) {
        if(enabled) {
            // isLoggable checks the level configured for the tag, so debug lines appear only when
            // that level is enabled for it.
            if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG)) {
                android.util.Log.d(TAG, createMessage(className, methodName, msg));
            }
        }
    }

    public static void info(String className, String methodName, String msg) {
        if(enabled) {
            android.util.Log.i(TAG, createMessage(className, methodName, msg));
        }
    }

    public static void verbose(String className, String methodName, String msg) {
        if(enabled) {
            if (android.util.Log.isLoggable(TAG, android.util.Log.VERBOSE)) {
                android.util.Log.v(TAG, createMessage(className, methodName, msg));
            }
        }
    }

    public static void warning(String className, String methodName, String msg) {
        if(enabled) {
            android.util.Log.w(TAG, createMessage(className, methodName, msg));
        }
    }
}
