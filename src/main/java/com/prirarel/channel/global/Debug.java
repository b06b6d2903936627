/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.prirarel.channel.global;

import android.util.Log;

public final class Debug {
    private static final String TAG = "GlobalSDK";

    private Debug() {
    }

    public static void D(String msg) {
        Log.d(TAG, msg);
    }
}
