/*
 * Adds pull-to-refresh to a ListView by watching raw touches. A down while the list is at its top
 * stores the start Y; a move far enough below it sets refreshing, changes the header text and
 * calls onRefresh once. refreshing stays true, blocking another pull, until stopRefresh clears it
 * and restores the text.
 */
package com.mobile.myeye.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.lib.FunSDK;

/**
 * A list whose first row (position 0) is a header line; pulled down from its top by a fifth of
 * its height it refreshes, and the header tells so until stopRefresh.
 */
public class MyListView extends ListView {
    public interface PullRefreshListener {
        void onRefresh();

        void onLoadMore();
    }

    private final TextView header;
    private PullRefreshListener listener;
    private boolean refreshEnabled = true, refreshing;
    /**
     * -1 means no pull can fire: set when the down came while the list could still scroll up, and
     * after a refresh has fired.
     */
    private float downY = -1;

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, 24, 0, 24);
        header.setText(FunSDK.TS("Pull_To_Refresh"));
        // Added as not selectable; it takes position 0, so adapter rows start at position 1.
        addHeaderView(header, null, false);
    }

    /** Loading more at the bottom is not offered, so the flag changes nothing. */
    public void setPullLoadEnable(boolean enable) {
    }

    public void setPullRefreshEnable(boolean enable) {
        refreshEnabled = enable;
    }

    public void setXListViewListener(PullRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void stopRefresh() {
        refreshing = false;
        header.setText(FunSDK.TS("Pull_To_Refresh"));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // canScrollVertically(-1) is true while content lies above, so a pull only counts when
            // it starts at the very top.
            downY = canScrollVertically(-1) ? -1 : event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && downY >= 0 && refreshEnabled && !refreshing
                && event.getY() - downY > Math.max(100, getHeight() / 5)) {
            // The pull must pass the larger of 100 px and a fifth of the height: a 1000 px list
            // needs over 200 px, a 400 px list over 100 px. Clearing downY stops this gesture from
            // firing twice.
            downY = -1;
            refreshing = true;
            header.setText(FunSDK.TS("Refreshing"));
            if (listener != null) listener.onRefresh();
        }
        // The event still goes to the ListView, so the list scrolls as usual during the pull.
        return super.onTouchEvent(event);
    }
}
