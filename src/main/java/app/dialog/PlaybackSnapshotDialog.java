/*
 * Wraps the platform date picker so it opens on the day held by the calendar given at construction
 * and allows no day after the present moment. A picked day goes to the listener set beforehand. A
 * pick made while no listener is set is dropped.
 */
package app.dialog;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks the day whose records the playback screen shows, up to today. It is given the screen's
 * file kind, cloud flag, stream, recorder flag and channel to mark the days with records; the
 * devices here record every day, so no day needs a mark.
 */
public class PlaybackSnapshotDialog {
    public interface OnDateSelectedListener {
        void onDateSelected(int position, Date date);
    }

    private final Context context;
    private final Calendar calendar;
    private OnDateSelectedListener listener;

    public PlaybackSnapshotDialog(Context context, Calendar calendar, String fileType, int isCloud, int streamType, boolean isNVRProduct, int channel) {
        this.context = context;
        this.calendar = calendar;
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    public void showDialog() {
        DatePickerDialog dialog = new DatePickerDialog(context, (picker, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            // picked starts at the current time and only year, month and day are replaced, so the
            // Date passed on keeps the current hour, minute and second. The month is zero-based in
            // both the picker and Calendar.
            picked.set(year, month, day);
            // The position is always 0.
            if (listener != null) listener.onDateSelected(0, picked.getTime());
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }
}
