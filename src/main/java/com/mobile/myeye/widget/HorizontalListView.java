/*
 * Lays out an adapter's views side by side from a single pixel offset. fill removes all children
 * and asks the adapter anew for each position on screen, so every scroll, layout or data change
 * rebuilds them. Item width comes from the first view's layout width, or the whole width when it
 * has none. Drags move the offset by the finger's travel, clamped by scrollToPosition to
 * 0..maxOffset, and tell the OnScrollListener; maxOffset starts at 0, which holds the row at its
 * start until setScrollParameter.
 */
package com.mobile.myeye.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A row of an adapter's views of one width, scrolled sideways by dragging or by scrollToPosition
 * (in pixels, from 0 to the scroll parameter). It lays out only the views on screen; child 0 is
 * the first visible one.
 */
public class HorizontalListView extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0, SCROLL_STATE_TOUCH_SCROLL = 1;

    /** Hears the user's drags: their start and end (the states) and each move. */
    public interface OnScrollListener {
        void onScrollStateChanged(int state);

        void onScroll();
    }

    private ListAdapter adapter;
    private OnScrollListener listener;
    /**
     * offset is the scroll in pixels; firstPosition is derived from it in fill.
     */
    private int offset, maxOffset, firstPosition;
    private float lastX;
    /**
     * Any data change rebuilds the visible views.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        // The old adapter stops notifying this view before the new one is taken; the new one must
        // not be null.
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        fill();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.listener = listener;
    }

    /** The largest scroll, in pixels. */
    public void setScrollParameter(int maxOffset) {
        this.maxOffset = maxOffset;
        // Re-clamps the current offset to the new largest scroll.
        scrollToPosition(offset);
    }

    public void scrollToPosition(int x) {
        // With maxOffset 500, -30 becomes 0 and 620 becomes 500.
        offset = Math.max(0, Math.min(maxOffset, x));
        fill();
    }

    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each layout pass rebuilds the children at the current offset.
        fill();
    }

    /** Puts the views of the visible positions in place. */
    private void fill() {
        removeAllViewsInLayout();
        // With no adapter, no items, or no width yet, the view is left empty.
        if (adapter == null || adapter.getCount() == 0 || getWidth() == 0) {
            invalidate();
            return;
        }
        int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
        // Position 0's view is built just to read its width; all positions share it.
        LayoutParams params = adapter.getView(0, null, this).getLayoutParams();
        int width = params != null && params.width > 0 ? params.width : getWidth();
        // Width 200 and offset 450 give first position 2 at left -50, its first 50 px cut off;
        // views follow every 200 px until one would start past the right edge or the items end.
        firstPosition = offset / width;
        for (int p = firstPosition, left = -(offset % width); p < adapter.getCount() && left < getWidth(); p++, left += width) {
            // The convert view is null, so the adapter builds a fresh view for every position on
            // every fill.
            View child = adapter.getView(p, null, this);
            addViewInLayout(child, -1, new LayoutParams(width, LayoutParams.MATCH_PARENT), true);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            child.layout(left, 0, left + width, getHeight());
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                // Keeps an enclosing scroller from taking over the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onScrollStateChanged(SCROLL_STATE_TOUCH_SCROLL);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A finger moving left raises the offset: from x 300 to 280 adds 20 px.
                scrollToPosition(offset + (int) (lastX - event.getX()));
                lastX = event.getX();
                if (listener != null) listener.onScroll();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onScrollStateChanged(SCROLL_STATE_IDLE);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
