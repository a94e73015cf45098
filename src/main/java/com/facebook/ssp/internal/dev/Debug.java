/*
 * Writes messages to the Android log at error, verbose, info or debug level, all under the one tag
 * SSP.
 */
package com.facebook.ssp.internal.dev;

import android.util.Log;

public class Debug {
    public static final String TAG = "SSP";

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
