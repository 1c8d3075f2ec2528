/*
 * Static helpers that write every line under one tag at debug, info, warning or error level; the
 * formatting and throwable overloads turn their input into one string before it is logged.
 */
package com.sendbird.android.log;

import android.util.Log;

/**
 * The SDK's log over android.util.Log. With arguments, the message is a String.format pattern;
 * without, it is written as given.
 */
public final class Logger {
    private static final String TAG = "SendBird";

    private Logger() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * String.format runs even when debug output is filtered out, and a bad pattern throws
     * IllegalFormatException.
     */
    public static void d(String format, Object... args) {
        d(String.format(format, args));
    }

    public static void d(Throwable t) {
        d(Log.getStackTraceString(t));
    }

    /**
     * The tag is written by its enum name, for example [DB] before the message.
     */
    public static void dt(Tag tag, String msg) {
        d("[" + tag + "] " + msg);
    }

    public static void dt(Tag tag, String format, Object... args) {
        dt(tag, String.format(format, args));
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String format, Object... args) {
        i(String.format(format, args));
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String format, Object... args) {
        w(String.format(format, args));
    }

    public static void w(Throwable t) {
        w(Log.getStackTraceString(t));
    }

    public static void e(Throwable t) {
        Log.e(TAG, Log.getStackTraceString(t));
    }
}
