/*
 * Converts between text times, epoch milliseconds and day or month bounds with Calendar and
 * SimpleDateFormat in the default time zone; each call builds its own formatter or calendar, so
 * calls share nothing.
 */
package com.welteren.gcd10000.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Times of the cloud queries, in the phone's time zone.
 */
public class TimeUtil {

    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" as epoch milliseconds; text in another form gives 0.
     */
    public static long parseToMillis(String time) {
        try {
            // A null input throws NullPointerException inside parse; it is caught below and also
            // gives 0.
            return new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH).parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    /** The last whole second (23:59:59.000) of the day that holds the given time. */
    public static long getDayEndMillis(long timeMillis) {
        // Example: a time of 14:30:12.345 becomes 23:59:59.000 of the same day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Days in the month, with month counted from 1. */
    public static int getDaysOfMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // clear drops the current time's fields, so only the given year and month decide the
        // result; month 2 is set as Calendar's 1, February, giving 28 or 29 by year.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
