package com.mobile.myeye.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/** A list whose rows are moved by a long press and drag; the callback decides each move. */
public class DragRecyclerView extends RecyclerView {
    public interface OnItemDragCallBack {
        void onSwiped(int position);

        boolean onMove(int from, int to);
    }

    private OnItemDragCallBack callBack;

    public DragRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView view, ViewHolder from, ViewHolder to) {
                return callBack != null && callBack.onMove(from.getAdapterPosition(), to.getAdapterPosition());
            }

            @Override
            public void onSwiped(ViewHolder holder, int direction) {
                if (callBack != null) callBack.onSwiped(holder.getAdapterPosition());
            }
        }).attachToRecyclerView(this);
    }

    public void setOnItemDragCallBackListener(OnItemDragCallBack callBack) {
        this.callBack = callBack;
    }
}
