/*
 * Tests SelectTextHelper on an HtmlTextView holding one link, under Robolectric with a paused main
 * looper, so delays pass only when idle advances the clock. The first test checks four things in
 * turn: a long press selects all the text, the item popup runs its action, dragging the end handle
 * shrinks the selection, and reset clears the selection. The second test checks that a quick tap
 * on the link reaches onClickUrl once and selects nothing. The calls list keeps, in order, every
 * copy action, URL callback and tag click, and selected keeps the last selected text.
 */
package com.t4f.aics.selecttext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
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

@RunWith(RobolectricTestRunner.class)
public class SelectTextHelperTest {
    private HtmlTextView textView;
    private SelectTextHelper helper;
    /**
     * Each entry is "copy", "url <href>" or "tag <href>", so comparing calls.toString() checks
     * both which callbacks ran and how many times.
     */
    private final ArrayList<String> calls = new ArrayList<>();
    private String selected;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        textView = new HtmlTextView(activity);
        textView.setHtml("<a href=\"aics://comment\">rate us</a>");
        textView.setOnClickATagListener((widget, spannedText, href) -> calls.add("tag " + href));
        activity.setContentView(textView);
        // Magnifier.dismiss() throws under Robolectric
        helper = new SelectTextHelper.Builder(textView).setSelectAll(true).setSelectedAllNoPop(false).setPopDelay(100)
                .setMagnifierShow(false).addItem("Copy", () -> calls.add("copy")).build();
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
        // Runs the tasks that activity setup and the builder posted, so each test starts with an
        // empty queue.
        idle(0);
    }

    @Test
    public void longPressSelectsAllThenPopItemRunsHandleDragsAndResetClears() {
        touch(textView, MotionEvent.ACTION_DOWN, 5, 5);
        // The touch is held past the long-press timeout, with a margin, so the long press fires
        // before the UP event arrives.
        idle(ViewConfiguration.getLongPressTimeout() + 10);
        touch(textView, MotionEvent.ACTION_UP, 5, 5);
        assertEquals("rate us", selected);
        assertEquals(1, spans().length);
        // The pop delay is 100 ms and has not passed yet, so the latest popup at this point is
        // taken as the end handle; after idle(100) the latest popup is the item menu.
        PopupWindow endHandle = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        idle(100);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        ((ViewGroup) ((ViewGroup) pop.getContentView()).getChildAt(0)).getChildAt(0).performClick();
        assertEquals("[copy]", calls.toString());

        // to the corner: Robolectric text layout has no real glyph width
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            touch(endHandle.getContentView(), action, 0, 0);
        }
        assertEquals("r", selected);

        helper.reset();
        assertEquals(0, spans().length);
        assertFalse(pop.isShowing());
        assertFalse(endHandle.isShowing());
    }

    @Test
    public void linkTapReachesOnClickUrlOnce() {
        touch(textView, MotionEvent.ACTION_DOWN, 5, 5);
        touch(textView, MotionEvent.ACTION_UP, 5, 5);
        // UP comes before the timeout, so this is a tap; idling afterwards shows that no long
        // press fires late and that selected stays null.
        idle(ViewConfiguration.getLongPressTimeout() + 10);
        assertEquals("[url aics://comment]", calls.toString());
        assertNull(selected);
    }

    private BackgroundColorSpan[] spans() {
        Spanned text = (Spanned) textView.getText();
        return text.getSpans(0, text.length(), BackgroundColorSpan.class);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0, and x and y are in the receiving view's own
        // coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock forward by millis and runs every task that falls
        // due, including long-press checks and the delayed popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
