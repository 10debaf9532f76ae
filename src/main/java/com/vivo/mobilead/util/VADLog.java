/*
 * Thin static wrappers that pass the tag, message and optional throwable straight to
 * android.util.Log at debug, warning or error level, with no filtering.
 */
package com.vivo.mobilead.util;

import android.util.Log;

/**
 * SDK 日志，写到 android.util.Log
 */
public class VADLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
