// Stand-in for the maker's base library (com.base), which no registry serves.
package com.base.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "BranelinSDK";

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
