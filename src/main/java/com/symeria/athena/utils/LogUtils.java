/*
 * Thin static wrappers over android.util.Log. Calls without a tag log under one shared tag, so all
 * app output can be filtered together. Overloads that take a tag pass it through unchanged. Those
 * that take a Throwable log its stack trace with the message.
 */
package com.symeria.athena.utils;

import android.util.Log;

/**
 * Logging under one app tag, or under the tag the caller gives.
 */
public class LogUtils {

    /**
     * Shared tag for every overload that takes no tag of its own.
     */
    private static final String TAG = "athena";

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void w(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
