package app.util;

import java.lang.reflect.Method;
import java.util.Locale;

import aas.p6s.P6SJalaliCalendar;

/** Dates as the app shows them: in the Persian (Jalali) calendar, "yyyy/MM/dd". */
public class JalaliDate {
    private static Method toJalali;

    /** A Gregorian date (month 1-12) in the Jalali calendar, through the add-on's calendar's conversion. */
    public static String format(int year, int month, int day) {
        try {
            if (toJalali == null) {
                // The add-on keeps its conversion to its own package.
                toJalali = P6SJalaliCalendar.class.getDeclaredMethod("toJalali", int.class, int.class, int.class);
                toJalali.setAccessible(true);
            }
            int[] j = (int[]) toJalali.invoke(null, year, month, day);
            return String.format(Locale.US, "%04d/%02d/%02d", j[0], j[1], j[2]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
