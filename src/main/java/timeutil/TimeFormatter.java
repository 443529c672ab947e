/*
 * Converts between seconds of the day and "HH:mm:ss" text, in both directions.
 */
package timeutil;

import java.util.Locale;

/** Times of day as "HH:mm:ss", and back to seconds. */
public class TimeFormatter {
    public static String formatTime(int seconds) {
        // 3725 s gives "01:02:05". Hours do not wrap, so 90000 gives "25:00:00".
        return formatHms(seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String formatHms(int hour, int minute, int second) {
        return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
    }

    public static String formatHmsText(String hour, String minute, String second) {
        return hour + ":" + minute + ":" + second;
    }

    public static long toSeconds(int hour, int minute, int second) {
        // Computed in long arithmetic, so large inputs do not overflow int.
        return hour * 3600L + minute * 60L + second;
    }

    public static long textToSeconds(String hour, String minute, String second) {
        // Throws NumberFormatException for text that is not an integer.
        return toSeconds(Integer.parseInt(hour), Integer.parseInt(minute), Integer.parseInt(second));
    }
}
