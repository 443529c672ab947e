/*
 * Holds the strip's zoom, selection and day data, and rebuilds items from the day's minute flags
 * each time refresh is called. setRecordData only stores the array, so a caller must call refresh
 * afterwards for the items to show it.
 */
package playback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;


/**
 * The time strip's items and selection: the day's record minutes as items of minutesPerItem each,
 * visibleItemCount of them across the strip, with half a strip of empty items at each end; the
 * item at the strip's left edge is the time at its middle.
 */
public class PlaybackState {
    public final List<char[]> items = new ArrayList<>();
    public int visibleItemCount = 6;
    public int minutesPerItem = 10;
    public int selectedMinute;
    public int selectedSecond;
    public Calendar date = Calendar.getInstance();
    private char[][] data = new char[24][60];

    public PlaybackState() {
        refresh();
    }

    /** The zoom: 0 shows an hour across the strip, 1 two hours, 2 four. */
    public void update(int position) {
        // Each step doubles the count: position 0 gives 6 items of 10 minutes, 1 gives 12 and 2
        // gives 24, which is four hours.
        visibleItemCount = 6 << position;
        refresh();
    }

    public void refresh() {
        model.PlaybackState.cells(data, minutesPerItem, visibleItemCount / 2, items);
    }

    /** The day's record minutes; refresh shows them. */
    public void setRecordData(char[][] data) {
        this.data = data;
    }
}
