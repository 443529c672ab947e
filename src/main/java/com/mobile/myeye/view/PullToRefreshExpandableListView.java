/*
 * Gives an ExpandableListView a touch-driven pull-to-refresh. A down at the top stores its Y; a
 * move past the threshold sets refreshing, shows the header and calls onRefresh once. stopRefresh
 * hides the header and allows the next pull. The header text never changes; only its visibility
 * tells that a refresh is going on.
 */
package com.mobile.myeye.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lib.FunSDK;

/**
 * An expandable list that refreshes when pulled down from its top by a fifth of its height (at
 * least 100 px); a header line shows while it refreshes, until stopRefresh.
 */
public class PullToRefreshExpandableListView extends ExpandableListView {
    public interface RefreshListener {
        void onRefresh();
    }

    private final TextView header;
    private RefreshListener listener;
    private boolean refreshEnabled = true, refreshing;
    private float downY = -1;

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, 24, 0, 24);
        header.setText(FunSDK.TS("Refreshing"));
        header.setVisibility(GONE);
        // The header TextView sits in a holder layout, so showing and hiding touch only the
        // TextView while the list's header row stays in place.
        android.widget.LinearLayout holder = new android.widget.LinearLayout(context);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the text spans the width and takes its
        // own height.
        holder.addView(header, new android.widget.LinearLayout.LayoutParams(-1, -2));
        addHeaderView(holder, null, false);
    }

    /** Loading more at the bottom is not offered, so the flag changes nothing. */
    public void setPullLoadEnable(boolean enable) {
    }

    public void setPullRefreshEnable(boolean enable) {
        refreshEnabled = enable;
    }

    public void setXListViewListener(RefreshListener listener) {
        this.listener = listener;
    }

    public void stopRefresh() {
        refreshing = false;
        header.setVisibility(GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A down while content lies above sets -1, so no pull can start mid-list.
            downY = canScrollVertically(-1) ? -1 : event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && downY >= 0 && refreshEnabled && !refreshing
                && event.getY() - downY > Math.max(100, getHeight() / 5)) {
            // Clearing downY stops this gesture from firing again; a 600 px list needs a pull of
            // over 120 px, a 300 px list over 100 px.
            downY = -1;
            refreshing = true;
            header.setVisibility(VISIBLE);
            if (listener != null) listener.onRefresh();
        }
        // The event still reaches the list, so it scrolls as usual.
        return super.onTouchEvent(event);
    }
}
