package com.t4f.aics.thirdtool.htmltextview;

import android.view.View;

/**
 * Gets taps on links set through HtmlTextView.setHtml, with the link's text.
 */
public interface OnClickATagListener {
    /** False opens the link as a plain URL. */
    boolean onClick(View widget, String spannedText, String href);
}
