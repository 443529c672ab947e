/*
 * Holds the play position as minute and second, the day's record flags, and timeData, the cell
 * list that cells rebuilds from those flags whenever the data or the cell size changes.
 */
package model;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote playback screen's timeline and play time. The day's record minutes ([hour][minute]
 * flags) are shown as cells of unitMinutes each, cellCount of them across the screen, after half
 * a screen of empty cells and before another: the cell at the screen's left edge is the time at
 * its middle.
 */
public class PlaybackState {
    public final List<char[]> timeData = new ArrayList<>();
    /**
     * Half of cellCount, 3 by default, is the number of empty cells padded on each side.
     */
    public int cellCount = 6;
    public int unitMinutes = 10;
    public boolean hasData;
    public int minute;
    public int second;
    /**
     * Starts as an empty 24 by 60 grid, so setUnitMinutes works before any data is set.
     */
    private char[][] data = getEmptyData();

    public void resetPlayTime() {
        minute = 0;
        second = 0;
    }

    public int getPlaySeconds() {
        return minute * 60 + second;
    }

    public void setPlayTime(int seconds) {
        minute = seconds / 60;
        // Example: 125 seconds gives minute 2, second 5, and getPlaySeconds turns that back into
        // 125.
        second = seconds % 60;
    }

    public void setUnitMinutes(int unitMinutes) {
        this.unitMinutes = unitMinutes;
        cells(data, unitMinutes, cellCount / 2, timeData);
    }

    public void setData(char[][] data) {
        this.data = data;
        cells(data, unitMinutes, cellCount / 2, timeData);
    }

    public void clear() {
        data = getEmptyData();
        // timeData is emptied, not rebuilt, so it stays empty until setData or setUnitMinutes.
        timeData.clear();
    }

    public char[][] getEmptyData() {
        return new char[24][60];
    }

    /** Fills cells with the day's minutes, unit of them a cell, after and before padding empty cells. */
    public static void cells(char[][] data, int unit, int padding, List<char[]> cells) {
        cells.clear();
        for (int i = 0; i < padding; i++) cells.add(new char[unit]);
        for (int start = 0; start < 24 * 60; start += unit) {
            char[] cell = new char[unit];
            // The minute of the day start + m is split into hour and minute: minute 75 reads
            // data[1][15].
            for (int m = 0; m < unit; m++) cell[m] = data[(start + m) / 60][(start + m) % 60];
            cells.add(cell);
        }
        // With unit 10 and padding 3 the list holds 3 + 144 + 3 = 150 cells.
        for (int i = 0; i < padding; i++) cells.add(new char[unit]);
    }
}
