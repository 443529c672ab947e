/*
 * Supplies one TimelineCell per entry of timeData to a list, each entry being one cell of recorded
 * minutes. Each cell is a cellCount-th of the screen width and is labelled with its start minute.
 * updateScale swaps the data and scale without calling notifyDataSetChanged.
 */
package timeline;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/** The cells of the remote playback timeline (model.PlaybackState's timeData), cellCount across the screen. */
public class TimelineAdapter extends BaseAdapter {
    private final Context context;
    private final int screenWidth;
    private final boolean isCloud;
    /**
     * Raw list whose elements must be char[], or getView throws ClassCastException.
     */
    private List timeData;
    private int cellCount, unitMinutes;

    public TimelineAdapter(Context context, List timeData, int screenWidth, int cellCount, int unitMinutes, boolean isCloud) {
        this.context = context;
        this.timeData = timeData;
        this.screenWidth = screenWidth;
        this.cellCount = cellCount;
        this.unitMinutes = unitMinutes;
        this.isCloud = isCloud;
    }

    public void updateScale(List timeData, int cellCount, int unitMinutes) {
        this.timeData = timeData;
        this.cellCount = cellCount;
        this.unitMinutes = unitMinutes;
    }

    @Override
    public int getCount() {
        return timeData.size();
    }

    @Override
    public Object getItem(int position) {
        return timeData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is built on every call, and convertView is not reused.
        TimelineCell cell = new TimelineCell(context);
        cell.setLayoutParams(new ViewGroup.LayoutParams(screenWidth / cellCount, ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts are shifted back by half a screen so the first cellCount/2 cells have negative
        // minutes and draw empty. With cellCount 6 and unitMinutes 10, position 3 starts at minute
        // 0 and position 5 at minute 20.
        cell.set((position - cellCount / 2) * unitMinutes, (char[]) timeData.get(position), isCloud);
        return cell;
    }
}
