/*
 * Formats dates in the Jalali calendar.
 */
package app.util;

import java.util.Locale;

import aas.p6s.P6SJalaliCalendar;

/** Dates as the app shows them: in the Persian (Jalali) calendar, "yyyy/MM/dd". */
public class JalaliDate {
    /** A Gregorian date (month 1-12) in the Jalali calendar, through the add-on's calendar's conversion. */
    public static String format(int year, int month, int day) {
        int[] j = P6SJalaliCalendar.toJalali(year, month, day);
        // Locale.US keeps the digits ASCII whatever the device language, so a result of 1402, 7, 5
        // prints as 1402/07/05.
        return String.format(Locale.US, "%04d/%02d/%02d", j[0], j[1], j[2]);
    }
}
