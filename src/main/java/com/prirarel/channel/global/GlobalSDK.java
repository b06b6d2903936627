package com.prirarel.channel.global;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.prirarel.channel.global.listener.IGetCodeListener;

import java.util.Locale;

/**
 * The SDK's entry point as the login picker sees it: the email-code listener, the current locale
 * and the game's custom params.
 */
public final class GlobalSDK {
    /**
     * Built once when the class loads; the private constructor allows no other instance.
     */
    private static final GlobalSDK INSTANCE = new GlobalSDK();
    private IGetCodeListener getCodeListener;

    private GlobalSDK() {
    }

    public static GlobalSDK getInstance() {
        return INSTANCE;
    }

    public void setGetCodeListener(IGetCodeListener listener) {
        getCodeListener = listener;
    }

    /**
     * Hands the outcome of an email-code request, from whoever sent it, to the registered listener.
     */
    public void onGetCodeResult(boolean isSuccess, int code, String msg) {
        // Read once into a local so the null check and the call use the same listener.
        final IGetCodeListener listener = getCodeListener;
        // With no listener registered, the result is dropped.
        if (listener != null) {
            listener.onResult(isSuccess, code, msg);
        }
    }

    /**
     * Gives the JVM's default locale, not one taken from a Context.
     */
    public Locale getCurrentLocal() {
        return Locale.getDefault();
    }

    /**
     * A custom param from the application's manifest meta-data, as text; null when absent.
     */
    public String getCustomParams(Context context, String key) {
        try {
            final ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle metaData = info.metaData;
            // metaData is null when the manifest declares none. Non-text values become text, e.g.
            // an integer 42 gives "42".
            final Object value = (metaData != null) ? metaData.get(key) : null;
            return (value != null) ? String.valueOf(value) : null;
        } catch (PackageManager.NameNotFoundException e) {
            Debug.D("Fail read custom params while package not found.e=" + e);
            return null;
        }
    }
}
