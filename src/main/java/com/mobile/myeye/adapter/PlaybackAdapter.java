/*
 * Lays the time strip out as fixed-width TimelineCells, each screenWidth divided by visibleCount
 * wide, so visibleCount cells fit across. A cell's time offset is counted from the middle cell,
 * and its marks come from the char array at its position. Clicks go to AdapterView-style listeners
 * with a null parent.
 */
package com.mobile.myeye.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import timeline.TimelineCell;

/** The items of the time strip (playback.PlaybackState's items), visibleCount across the strip. */
public class PlaybackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final int screenWidth, minutesPerItem;
    private List items;
    private int visibleCount;
    private AdapterView.OnItemClickListener clickListener;
    private AdapterView.OnItemLongClickListener longClickListener;

    public PlaybackAdapter(Context context, List items, int screenWidth, int visibleCount, int minutesPerItem) {
        this.context = context;
        this.items = items;
        this.screenWidth = screenWidth;
        this.visibleCount = visibleCount;
        this.minutesPerItem = minutesPerItem;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    /** New items and visible count, for the zoom level at position. */
    public void setData(List items, int visibleCount, int position) {
        this.items = items;
        // Nothing is redrawn here and position is not read, so a notify call must follow before
        // the strip changes.
        this.visibleCount = visibleCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new TimelineCell(context)) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        TimelineCell cell = (TimelineCell) holder.itemView;
        // This is integer division: a 1080-pixel screen with 7 items gives cells 154 wide and
        // leaves 2 pixels unfilled. visibleCount must not be 0.
        cell.setLayoutParams(new RecyclerView.LayoutParams(screenWidth / visibleCount, ViewGroup.LayoutParams.MATCH_PARENT));
        // With visibleCount 7 and 10 minutes per item, position 0 gets -30, position 3 gets 0 and
        // position 5 gets 20, so offset zero falls on index visibleCount / 2.
        cell.set((position - visibleCount / 2) * minutesPerItem, (char[]) items.get(position), false);
        cell.setOnClickListener(v -> {
            // getAdapterPosition is read at click time, so the reported position stays right after
            // items move.
            if (clickListener != null) clickListener.onItemClick(null, v, holder.getAdapterPosition(), holder.getItemId());
        });
        cell.setOnLongClickListener(v -> longClickListener != null && longClickListener.onItemLongClick(null, v, holder.getAdapterPosition(), holder.getItemId()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
