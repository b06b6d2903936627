package com.t4f.aics.selecttext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.t4f.aics.thirdtool.htmltextview.HtmlTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectTextHelperTest {
    private HtmlTextView textView;
    private SelectTextHelper helper;
    private final List<String> calls = new ArrayList<>();
    private String selected;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        textView = new HtmlTextView(activity);
        textView.setHtml("<a href=\"aics://comment\">rate us</a>");
        textView.setOnClickATagListener((widget, spannedText, href) -> calls.add("tag " + href));
        activity.setContentView(textView);
        helper = new SelectTextHelper.Builder(textView).setSelectAll(true).setSelectedAllNoPop(false).setPopDelay(100).setMagnifierShow(false)
                .addItem("Copy", () -> calls.add("copy")).setPopSpanCount(5).build();
        helper.setSelectListener(new SelectTextHelper.OnSelectListenerImpl() {
            @Override
            public void onTextSelected(CharSequence content) {
                selected = content.toString();
            }

            @Override
            public void onClickUrl(String url) {
                calls.add("url " + url);
            }
        });
        idle(0);
    }

    @Test
    public void longPressSelectsAllThenPopItemRunsHandleDragsAndResetClears() {
        touch(textView, MotionEvent.ACTION_DOWN, 5, 5);
        idle(ViewConfiguration.getLongPressTimeout() + 10);
        touch(textView, MotionEvent.ACTION_UP, 5, 5);
        assertEquals("rate us", selected);
        assertEquals(1, spans().length);
        PopupWindow endHandle = latestPopup();
        idle(100);
        PopupWindow pop = latestPopup();
        assertNotSame(endHandle, pop);
        assertTrue(pop.isShowing());
        ((ViewGroup) ((ViewGroup) pop.getContentView()).getChildAt(0)).getChildAt(0).performClick();
        assertEquals("[copy]", calls.toString());

        // Robolectric's legacy text layout has no real glyph widths: the drag goes to the left edge.
        int[] location = new int[2];
        textView.getLocationOnScreen(location);
        float x = location[0], y = location[1] + endHandle.getHeight();
        touch(endHandle.getContentView(), MotionEvent.ACTION_DOWN, x, y);
        touch(endHandle.getContentView(), MotionEvent.ACTION_MOVE, x, y);
        touch(endHandle.getContentView(), MotionEvent.ACTION_UP, x, y);
        assertEquals("r", selected);
        assertEquals(1, ((Spanned) textView.getText()).getSpanEnd(spans()[0]));

        helper.reset();
        assertEquals(0, spans().length);
        assertFalse(pop.isShowing());
        assertFalse(endHandle.isShowing());
    }

    @Test
    public void linkTapReachesOnClickUrlOnce() {
        touch(textView, MotionEvent.ACTION_DOWN, 5, 5);
        touch(textView, MotionEvent.ACTION_UP, 5, 5);
        idle(ViewConfiguration.getLongPressTimeout() + 10);
        assertEquals("[url aics://comment]", calls.toString());
        assertNull(selected);
    }

    private BackgroundColorSpan[] spans() {
        Spanned text = (Spanned) textView.getText();
        return text.getSpans(0, text.length(), BackgroundColorSpan.class);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
