package com.t4f.aics.thirdtool.htmltextview;

import android.view.View;

public interface OnClickATagListener {
    /** Returns true when the tap is handled; false lets the link open as a plain URL. */
    boolean onClick(View widget, String spannedText, String href);
}
