/*
 * Formats millisecond durations as clock text, counts the calendar days between two Calendars, and
 * converts epoch milliseconds to a whole day number.
 */
package com.telvovia.commonlib.utils;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Locale;

@SuppressWarnings({"unused", "WeakerAccess"})
public class DateTimeUtils {

    // ***************************************************************************************************************
    // Duration

    public static String getDuration(final long milliseconds, boolean showHours) {
        return getDuration(milliseconds, showHours, false);
    }

    // 3,725,000 ms gives "01:02:05", and 125,000 ms gives "02:05", or "00:02:05" with showHours.
    // The sign flag only prepends "-" and does not change the digits.
    public static String getDuration(final long milliseconds, boolean showHours, boolean showNegativeSign) {
        StringBuilder builder = new StringBuilder(10);
        final int hours = (int) (milliseconds / (1000 * 60 * 60));
        final int minutes = (int) ((milliseconds % (1000 * 60 * 60)) / (1000 * 60));
        final int seconds = (int) (((milliseconds % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        if (showNegativeSign) {
            builder.append("-");
        }

        if (showHours || (hours > 0)) {
            builder.append(String.format(Locale.getDefault(), "%02d", hours)).append(":").append(String.format(Locale.getDefault(), "%02d", minutes)).append(":").append(String.format(Locale.getDefault(), "%02d", seconds));
        } else {
            builder.append(String.format(Locale.getDefault(), "%02d", minutes)).append(":").append(String.format(Locale.getDefault(), "%02d", seconds));
        }

        return builder.toString();
    }

    // ***************************************************************************************************************
    // Days diff

    public static long getDaysDiff(final Calendar c1, final Calendar c2) {
        // Gives a signed count of date changes: positive when c1 falls on an earlier day, and 0 on
        // the same date whatever the times.
        return (calendarsPointToTheSameDay(c1, c2) ? 0 : (c1.before(c2) ? doGetDaysDiff(c1, c2) : -doGetDaysDiff(c2, c1)));
    }

    private static long doGetDaysDiff(final Calendar c1, final Calendar c2) {

        if (calendarsPointToTheSameDay(c1, c2) || c1.after(c2)) {
            return 0;
        }

        // Works on a clone so the caller's c1 is not moved.
        final Calendar c = (Calendar) c1.clone();

        // Making a rough estimate
        final long c1Millis = c.getTimeInMillis();
        final long c2Millis = c2.getTimeInMillis();
        // The millisecond estimate can be one day off. For example, 23:00 to 01:00 the next day is
        // 0 full days; the loop below then steps one day at a time until the dates match, giving
        // 1.
        long diff = (c2Millis - c1Millis) / DateUtils.DAY_IN_MILLIS;

        // Calendar.add takes an int, so a larger day count is applied in chunks of
        // Integer.MAX_VALUE.
        for (; diff > Integer.MAX_VALUE; diff -= Integer.MAX_VALUE) {
            c.add(Calendar.DAY_OF_MONTH, Integer.MAX_VALUE);
        }

        c.add(Calendar.DAY_OF_MONTH, (int) diff);

        final int step = (c.before(c2) ? 1 : -1);
        while (!calendarsPointToTheSameDay(c, c2)) {
            c.add(Calendar.DAY_OF_MONTH, step);
            diff += step;
        }

        return diff;
    }

    private static boolean calendarsPointToTheSameDay(final Calendar c1, final Calendar c2) {
        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)) && (c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)) && (c1.get(Calendar.DATE) == c2.get(Calendar.DATE));
    }

    // ***************************************************************************************************************
    // Julian day

    public static int getJulianDay(final long timeMs) {
        final long timeSec = timeMs / 1000;
        // Adds half a day of seconds, counts half days, offsets and halves, then truncates. For
        // example, timeMs 0 gives (1 + 4881174) / 2 = 2440587.5, returned as 2440587.
        return (int) (((timeSec + 43200) / 43200.0 + 4881174.0) / 2.0);
    }
}
