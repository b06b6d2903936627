package com.t4f.utils;

import android.app.Activity;
import android.os.Looper;

import com.t4f.sdk.core.OnFinish;

public final class Utils {

    private Utils() {
    }

    /**
     * Delivers the result on the activity's UI thread, at once when already on it; without an
     * activity the result is delivered directly on the calling thread.
     */
    public static <T> void notifyFinishTryInUiThread(final Activity activity, final int code, final String msg, final T data, final OnFinish<T> finish) {
        if (finish == null) {
            return;
        }
        if (activity == null) {
            finish.onFinish(code, msg, data);
            return;
        }
        // runOnUiThread runs the callback at once when already on the UI thread, otherwise posts
        // it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish.onFinish(code, msg, data);
            }
        });
    }

    public static boolean isUiThread() {
        // True only on the main thread; a thread with no Looper gives false.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
