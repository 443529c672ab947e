/*
 * Makes rows reorderable by touch. A GestureDetector, fed from the item touch listener, sets
 * dragged on a long press, after which the listener intercepts the gesture. Each move over a
 * different row asks the callback to move dragged to that row's position, and up or cancel ends
 * the drag. This class does not call onSwiped.
 */
package com.mobile.myeye.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list whose rows are moved by a long press and drag: each time the finger reaches another
 * row, the callback decides the move from the dragged row's position to that row's.
 */
public class DragRecyclerView extends RecyclerView {
    public interface OnItemDragCallBack {
        void onSwiped(int position);

        boolean onMove(int from, int to);
    }

    private OnItemDragCallBack callBack;
    /**
     * NO_POSITION while no drag is going; otherwise the adapter position the dragged row has now.
     */
    private int dragged = NO_POSITION;

    public DragRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final GestureDetector longPress = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                View row = findChildViewUnder(e.getX(), e.getY());
                // A press on no row leaves NO_POSITION, so no drag starts.
                dragged = row == null ? NO_POSITION : getChildAdapterPosition(row);
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
                // The detector sees every touch first; once a long press sets dragged, returning
                // true hands the rest of the gesture to onTouchEvent below.
                longPress.onTouchEvent(e);
                return dragged != NO_POSITION;
            }

            @Override
            public void onTouchEvent(RecyclerView view, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    View row = findChildViewUnder(e.getX(), e.getY());
                    int to = row == null ? NO_POSITION : getChildAdapterPosition(row);
                    // dragged follows only when onMove returns true: dragging row 2 over row 3
                    // calls onMove(2, 3) and dragged becomes 3, so the next move is from 3. A
                    // false return keeps 2.
                    if (to != NO_POSITION && to != dragged && callBack != null && callBack.onMove(dragged, to)) dragged = to;
                } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Clearing it on up or cancel stops interception, so scrolling and taps work
                    // again.
                    dragged = NO_POSITION;
                }
            }
        });
    }

    public void setOnItemDragCallBackListener(OnItemDragCallBack callBack) {
        this.callBack = callBack;
    }
}
