/*
 * Checks duration and zero-padded number formatting at values that a 24-hour wrap or the int range
 * would break.
 */
package com.telvovia.commonlib.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormattingTest {

    @Test
    public void longDurationsAndNegativePaddedNumbersFormatInFull() {
        // 3,725,000 ms is 3,725 s, which is 1 hour, 2 minutes and 5 seconds.
        assertEquals("01:02:05", DateTimeUtils.getDuration(3725000, false));
        // 30 days is past the int range of milliseconds
        assertEquals("720:00:00", DateTimeUtils.getDuration(30L * 24 * 3600 * 1000, false));
        assertEquals("00042", NumberUtils.numberToString(42, 5));
        // The sign goes before the padding, and the width of 3 counts only the digits.
        assertEquals("-007", NumberUtils.numberToString(-7, 3));
    }
}
