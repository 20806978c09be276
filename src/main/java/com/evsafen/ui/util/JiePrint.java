/*
 * Writes debug output to logcat under one tag: throwables as warnings with their stack trace,
 * anything else as a debug line.
 */
package com.evsafen.ui.util;

import android.util.Log;

/**
 * 除錯訊息輸出
 */
public class JiePrint {
    private static final String TAG = "JiePrint";

    public static void print(Object obj) {
        if (obj instanceof Throwable) {
            Log.w(TAG, String.valueOf(obj), (Throwable) obj);
        } else {
            Log.d(TAG, String.valueOf(obj));
        }
    }
}
