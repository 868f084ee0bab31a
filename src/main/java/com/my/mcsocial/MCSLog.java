/*
 * Writes the library's messages under one Android log tag. Verbose output depends on MCSConfig's
 * debug setting; the other levels always log.
 */
package com.my.mcsocial;

import android.util.Log;

/**
 * The library's log. Verbose lines are written only while MCSConfig.debug() is true.
 */
class MCSLog {
    private static final String TAG = "MCSocial";

    static void v(String format, Object... args) {
        if (MCSConfig.instance().debug()) {
            // Formats only when arguments are given, so a message containing a literal % but no
            // arguments is logged as it is instead of failing in String.format.
            Log.v(TAG, args.length > 0 ? String.format(format, args) : format);
        }
    }

    static void i(String message) {
        Log.i(TAG, message);
    }

    static void i(String message, Throwable e) {
        Log.i(TAG, message, e);
    }

    static void w(String message) {
        Log.w(TAG, message);
    }

    static void error(String message) {
        Log.e(TAG, message);
    }

    static void error(String message, Throwable e) {
        Log.e(TAG, message, e);
    }
}
