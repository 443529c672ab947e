/*
 * A view that draws one timeline cell: a background, a bar per recorded slot of its minutes array,
 * a left edge line and an "HH:mm" label. set() replaces the data and invalidates, so the next
 * onDraw shows it.
 */
package timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Locale;

/** A cell of a timeline: its start time written at its left edge and a bar over its recorded minutes. */
public class TimelineCell extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 until set() is called, so a fresh cell draws only its background.
     */
    private int startMinute = -1;
    private char[] minutes = new char[0];
    private boolean cloud;

    public TimelineCell(Context context) {
        super(context);
        setBackgroundColor(0xFF37474F);
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /** startMinute of the day; outside the day the cell is an empty one. */
    public void set(int startMinute, char[] minutes, boolean cloud) {
        this.startMinute = startMinute;
        this.minutes = minutes;
        this.cloud = cloud;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Cells outside 0..1439 keep just the background; these are the padding cells at both ends
        // of the day.
        if (startMinute < 0 || startMinute >= 24 * 60) return;
        int w = getWidth(), h = getHeight();
        paint.setColor(cloud ? 0xFF42A5F5 : 0xFF66BB6A);
        for (int m = 0; m < minutes.length; m++) {
            // Entries are spread evenly across the width and each non-zero one fills the lower
            // half. With 10 entries and width 200, entry 3 covers x 60 to 80.
            if (minutes[m] != 0) canvas.drawRect(w * m / (float) minutes.length, h / 2f, w * (m + 1) / (float) minutes.length, h, paint);
        }
        paint.setColor(Color.WHITE);
        canvas.drawLine(0, 0, 0, h, paint);
        // Minute 605 is labelled "10:05".
        canvas.drawText(String.format(Locale.US, "%02d:%02d", startMinute / 60, startMinute % 60), 4, h / 3f, paint);
    }
}
