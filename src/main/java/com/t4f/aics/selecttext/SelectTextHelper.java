/*
 * Adds long-press text selection to a TextView. A long press selects all the text or a
 * fixed-length run at the touch point, then shows two round handles, each in its own popup window.
 * After a delay it shows a popup of action items above the selection. Dragging a handle moves that
 * end of the selection and can show a magnifier, while a tap clears the selection. The constructor
 * takes over the view's touch, long-click and scroll callbacks, and the selection lives as one
 * background span plus start and end offsets, which are -1 when nothing is selected.
 */
package com.t4f.aics.selecttext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Magnifier;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.t4f.aics.thirdtool.htmlspanner.ViewUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/** A tap on a URLSpan goes to onClickUrl only; the TextView's own link handling does not run. */
public class SelectTextHelper {
    private final Builder options;
    private final TextView textView;
    /**
     * Main-looper handler for the delayed popup shows; reset and handle touches remove its pending
     * runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BackgroundColorSpan selectedSpan;
    private final Handle startHandle;
    private final Handle endHandle;
    private final PopupWindow pop;
    private final Runnable showPopRunnable = this::showPop;
    /**
     * Runs popDelay ms after scrolling stops and puts both handles and the popup back at their new
     * positions.
     */
    private final Runnable reshowRunnable = () -> {
        showHandles();
        showPop();
    };
    /**
     * Starts as a listener whose methods do nothing, so no listener has to be set before use.
     */
    private OnSelectListenerImpl selectListener = new OnSelectListenerImpl();
    private Magnifier magnifier;
    private int selectionStart = -1;
    private int selectionEnd = -1;
    private float touchX;
    private float touchY;
    /**
     * Set by a long press and cleared on each down, so the up that ends a long press keeps the
     * selection it just made.
     */
    private boolean longPressed;

    private SelectTextHelper(Builder builder) {
        options = builder;
        textView = builder.textView;
        // One span object is reused for every selection; setting it again moves it, and reset
        // removes it.
        selectedSpan = new BackgroundColorSpan(builder.selectedColor);
        startHandle = new Handle(true);
        endHandle = new Handle(false);
        pop = createPop();
        // The touch and long-click listeners replace any set earlier on the view; the scroll
        // listener is added to the view tree.
        textView.setOnTouchListener(this::onTouch);
        textView.setOnLongClickListener(v -> onLongPress());
        textView.getViewTreeObserver().addOnScrollChangedListener(this::onScroll);
    }

    public void setSelectListener(OnSelectListenerImpl listener) {
        selectListener = listener;
    }

    /**
     * Cancels pending popup shows before hiding, so nothing reappears afterwards, then removes the
     * highlight and marks nothing selected.
     */
    public void reset() {
        handler.removeCallbacks(showPopRunnable);
        handler.removeCallbacks(reshowRunnable);
        hideViews();
        if (textView.getText() instanceof Spannable) {
            ((Spannable) textView.getText()).removeSpan(selectedSpan);
        }
        selectionStart = selectionEnd = -1;
    }

    /**
     * Records the down point for onLongPress, which gets no coordinates of its own. On up, a tap
     * with a selection clears it and a tap on a link reports that link. A tap on plain text
     * returns false, so the view handles the up as usual.
     */
    private boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
            longPressed = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (!longPressed) {
                if (selectionStart >= 0) {
                    reset();
                } else {
                    CharSequence text = textView.getText();
                    int offset = textView.getOffsetForPosition(event.getX(), event.getY());
                    // Text that is not Spanned cannot hold links, so it is treated as having none.
                    URLSpan[] links = text instanceof Spanned ? ((Spanned) text).getSpans(offset, offset, URLSpan.class) : new URLSpan[0];
                    if (links.length == 0) {
                        return false;
                    }
                    selectListener.onClickUrl(links[0].getURL());
                }
            }
            // The view gets a cancel instead of the up, so neither a click nor a link runs.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            v.onTouchEvent(cancel);
            cancel.recycle();
            // Also covers the up after a long press, so no click follows a new selection.
            return true;
        }
        return false;
    }

    /**
     * Returns false for empty text, so the view treats the long press as unhandled.
     */
    private boolean onLongPress() {
        int length = textView.getText().length();
        if (length == 0) {
            return false;
        }
        longPressed = true;
        if (options.selectAll) {
            select(0, length);
        } else {
            // The run starts at the touched offset but is pulled back to fit. With length 10 and
            // selectTextLength 2, a touch at offset 9 gives min(9, 8) = 8 and selects 8 to 10.
            // Text shorter than the run gives a negative bound that max(0, …) lifts to 0.
            int start = Math.max(0, Math.min(textView.getOffsetForPosition(touchX, touchY), length - options.selectTextLength));
            select(start, Math.min(length, start + options.selectTextLength));
        }
        showHandles();
        handler.removeCallbacks(showPopRunnable);
        handler.postDelayed(showPopRunnable, options.popDelay);
        return true;
    }

    /**
     * Called for any scroll in the view tree and ignored without a selection. With scrollShow off,
     * the selection is dropped. Otherwise the handles and popup hide and return popDelay ms after
     * the last scroll, because each scroll removes the pending reshow before posting it again.
     */
    private void onScroll() {
        if (selectionStart < 0) {
            return;
        }
        if (!options.scrollShow) {
            reset();
            return;
        }
        hideViews();
        handler.removeCallbacks(reshowRunnable);
        handler.postDelayed(reshowRunnable, options.popDelay);
    }

    private void select(int start, int end) {
        // setSpan needs a Spannable, so plain text is first set again as a spannable buffer.
        if (!(textView.getText() instanceof Spannable)) {
            textView.setText(textView.getText(), TextView.BufferType.SPANNABLE);
        }
        Spannable text = (Spannable) textView.getText();
        selectionStart = start;
        selectionEnd = end;
        text.setSpan(selectedSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Reports the selected text on every change, including each handle move.
        selectListener.onTextSelected(text.subSequence(start, end).toString());
    }

    private void showHandles() {
        startHandle.show();
        endHandle.show();
    }

    private void hideViews() {
        startHandle.window.dismiss();
        endHandle.window.dismiss();
        pop.dismiss();
    }

    /**
     * Centres the popup over the selection. x is the midpoint of the start and end offsets minus
     * half the popup width, and y puts the popup's bottom at the top of the start's line. For
     * example, a start at 100, an end at 300 and a width of 120 give (100 + 300 - 120) / 2 = 140.
     */
    private void showPop() {
        // With selectedAllNoPop on, a selection of the whole text gets no popup.
        if (options.selectedAllNoPop && selectionStart == 0 && selectionEnd == textView.getText().length()) {
            return;
        }
        View content = pop.getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] start = position(selectionStart, false);
        show(pop, (start[0] + position(selectionEnd, false)[0] - content.getMeasuredWidth()) / 2, start[1] - content.getMeasuredHeight());
    }

    /**
     * Builds the popup once, in the constructor, so items added to the builder later never appear.
     * It makes a grid of white text items in insertion order, wrapping after popSpanCount columns,
     * with the arrow image centred below.
     */
    private PopupWindow createPop() {
        Context context = textView.getContext();
        int padding = ViewUtil.dpToPixel(8);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(options.popSpanCount);
        grid.setBackgroundResource(options.popBgResource);
        for (Map.Entry<String, OnItemClickListener> item : options.items.entrySet()) {
            TextView itemView = new TextView(context);
            itemView.setText(item.getKey());
            itemView.setTextColor(Color.WHITE);
            itemView.setPadding(padding, padding, padding, padding);
            itemView.setOnClickListener(v -> item.getValue().onClick());
            grid.addView(itemView);
        }
        ImageView arrow = new ImageView(context);
        arrow.setImageResource(options.popArrowResource);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(grid);
        content.addView(arrow);
        PopupWindow pop = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With clipping off, the popup may extend past the screen edges instead of being moved to
        // fit.
        pop.setClippingEnabled(false);
        return pop;
    }

    /**
     * Turns a text offset into window coordinates. It takes the view's window location, adds its
     * padding, subtracts its scroll and adds the offset's x in the layout, plus either the top or
     * the bottom of the offset's line. The view must be laid out first, because getLayout is null
     * before layout.
     */
    private int[] position(int offset, boolean bottom) {
        Layout layout = textView.getLayout();
        int line = layout.getLineForOffset(offset);
        int[] point = new int[2];
        textView.getLocationInWindow(point);
        point[0] += textView.getTotalPaddingLeft() - textView.getScrollX() + (int) layout.getPrimaryHorizontal(offset);
        point[1] += textView.getTotalPaddingTop() - textView.getScrollY() + (bottom ? layout.getLineBottom(line) : layout.getLineTop(line));
        return point;
    }

    /**
     * A window already showing is moved rather than shown again; -1 keeps its current width and
     * height.
     */
    private void show(PopupWindow window, int x, int y) {
        if (window.isShowing()) {
            window.update(x, y, -1, -1);
        } else {
            window.showAtLocation(textView, Gravity.NO_GRAVITY, x, y);
        }
    }

    /**
     * A handle is a square view of size pixels inside its own popup window. onDraw fills a circle
     * plus one top quarter, so a square corner points at the selection edge. The start handle
     * fills the top-right quarter and sits left of its offset. The end handle fills the top-left
     * quarter and sits right of its offset. Both hang below the line.
     */
    private class Handle extends View {
        private final boolean isStart;
        private final int size = ViewUtil.dpToPixel(options.cursorHandleSizeInDp);
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final PopupWindow window;

        Handle(boolean isStart) {
            super(textView.getContext());
            this.isStart = isStart;
            paint.setColor(options.cursorHandleColor);
            window = new PopupWindow(this, size, size);
            window.setClippingEnabled(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float radius = size / 2f;
            canvas.drawCircle(radius, radius, radius, paint);
            canvas.drawRect(isStart ? radius : 0, 0, isStart ? size : radius, radius, paint);
        }

        void show() {
            int[] point = position(isStart ? selectionStart : selectionEnd, true);
            SelectTextHelper.this.show(window, point[0] - (isStart ? size : 0), point[1]);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    handler.removeCallbacks(showPopRunnable);
                    pop.dismiss();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int[] location = new int[2];
                    textView.getLocationOnScreen(location);
                    // Subtracting the view's screen location turns the raw point into view
                    // coordinates; subtracting size aims above the finger, at the text line over
                    // the handle.
                    float x = event.getRawX() - location[0], y = event.getRawY() - location[1] - size;
                    int offset = textView.getOffsetForPosition(x, y);
                    if (isStart) {
                        // At least one character always stays selected. For example, with a
                        // selection of 5 to 8, dragging the start to offset 9 gives min(9, 7) = 7
                        // and selects 7 to 8.
                        select(Math.min(offset, selectionEnd - 1), selectionEnd);
                    } else {
                        select(selectionStart, Math.max(offset, selectionStart + 1));
                    }
                    show();
                    // Magnifier exists only from API 28 on, so it is created on the first drag and
                    // then reused.
                    if (options.magnifierShow && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (magnifier == null) {
                            magnifier = new Magnifier(textView);
                        }
                        magnifier.show(x, y);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (magnifier != null) {
                        magnifier.dismiss();
                    }
                    // The popup returns popDelay ms after the drag ends, placed at the new
                    // selection.
                    handler.postDelayed(showPopRunnable, options.popDelay);
                    return true;
                default:
                    return false;
            }
        }
    }

    public interface OnItemClickListener {
        void onClick();
    }

    public static class OnSelectListenerImpl {
        public void onTextSelected(CharSequence content) {
        }

        public void onClickUrl(String url) {
        }
    }

    /**
     * Collects options for build. The defaults are a 24 dp handle, whole-text selection, handles
     * and popup that return after scrolling, the magnifier on, a popup after 100 ms and 5 items
     * per popup row.
     */
    public static class Builder {
        private final TextView textView;
        private final Map<String, OnItemClickListener> items = new LinkedHashMap<>();
        private int cursorHandleColor = 0xFF1379D6;
        private int cursorHandleSizeInDp = 24;
        private int selectedColor = 0xFFAFE1F4;
        private boolean selectAll = true;
        private boolean scrollShow = true;
        private boolean selectedAllNoPop;
        private boolean magnifierShow = true;
        /**
         * Used only when selectAll is false, as the number of characters a long press selects.
         */
        private int selectTextLength = 2;
        /**
         * In milliseconds; it delays the popup after a long press or a drag, and the reshow after
         * scrolling.
         */
        private int popDelay = 100;
        private int popSpanCount = 5;
        private int popBgResource;
        private int popArrowResource;

        public Builder(TextView textView) {
            this.textView = textView;
        }

        public Builder setCursorHandleColor(int color) {
            cursorHandleColor = color;
            return this;
        }

        public Builder setCursorHandleSizeInDp(int sizeInDp) {
            cursorHandleSizeInDp = sizeInDp;
            return this;
        }

        public Builder setSelectedColor(int color) {
            selectedColor = color;
            return this;
        }

        public Builder setSelectAll(boolean selectAll) {
            this.selectAll = selectAll;
            return this;
        }

        public Builder setScrollShow(boolean scrollShow) {
            this.scrollShow = scrollShow;
            return this;
        }

        public Builder setSelectedAllNoPop(boolean selectedAllNoPop) {
            this.selectedAllNoPop = selectedAllNoPop;
            return this;
        }

        public Builder setMagnifierShow(boolean magnifierShow) {
            this.magnifierShow = magnifierShow;
            return this;
        }

        public Builder setSelectTextLength(int length) {
            selectTextLength = length;
            return this;
        }

        public Builder setPopDelay(int delayMillis) {
            popDelay = delayMillis;
            return this;
        }

        /**
         * Repeating a text replaces the earlier listener but keeps the item's first position.
         */
        public Builder addItem(String text, OnItemClickListener listener) {
            items.put(text, listener);
            return this;
        }

        public Builder setPopSpanCount(int spanCount) {
            popSpanCount = spanCount;
            return this;
        }

        public Builder setPopStyle(int bgResource, int arrowResource) {
            popBgResource = bgResource;
            popArrowResource = arrowResource;
            return this;
        }

        /**
         * The helper keeps this builder and reads options such as popDelay, selectAll and
         * scrollShow when they are needed, so changing them later still has an effect. Colors,
         * handle size and the popup are fixed here.
         */
        public SelectTextHelper build() {
            return new SelectTextHelper(this);
        }
    }
}
