/*
 * Small helpers that format a message time, hide the soft keyboard, open a link in another app and
 * copy text to the clipboard.
 */
package com.t4f.aics.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Date;

public class Utils {
    /** The date and time of millis in the device's formats. */
    public static String messageTimeFormat(Context context, long millis) {
        Date date = new Date(millis);
        // The date and time follow the device's locale and 12/24-hour setting and are joined by
        // one space.
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing if the service or the view is missing; the view's window token tells the
        // service which window's keyboard to hide.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void openBrowser(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void copy2Clipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The clip's label is "text", and the new clip replaces whatever was copied before.
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }
}
