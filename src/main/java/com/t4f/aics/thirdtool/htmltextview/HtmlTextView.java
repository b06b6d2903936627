/*
 * Shows an HTML string as styled text in which a tap on any link goes first to an optional
 * listener. setHtml parses the markup and swaps each URLSpan for an inner span that can see this
 * view's listener, then turns on link tapping. On a click, the span reads its own linked words
 * back out of the shown text. It passes them with the href to the listener and falls back to the
 * default URL opening when no listener is set or the listener returns false.
 */
package com.t4f.aics.thirdtool.htmltextview;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class HtmlTextView extends TextView {
    private OnClickATagListener onClickATagListener;

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHtml(String html) {
        setHtml(html, null);
    }

    public void setHtml(String html, Html.ImageGetter imageGetter) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter, null));
        // The replacement span keeps the same start and end. It reads onClickATagListener only
        // when clicked, so a listener set after setHtml still applies.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span), end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new ATagSpan(span.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Without LinkMovementMethod, taps on the spans would not reach their onClick.
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(text);
    }

    public void setOnClickATagListener(OnClickATagListener listener) {
        onClickATagListener = listener;
    }

    private class ATagSpan extends URLSpan {
        ATagSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            Spanned text = (Spanned) getText();
            String spannedText = text.subSequence(text.getSpanStart(this), text.getSpanEnd(this)).toString();
            if (onClickATagListener == null || !onClickATagListener.onClick(widget, spannedText, getURL())) {
                super.onClick(widget);
            }
        }
    }
}
