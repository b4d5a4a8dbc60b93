/*
 * Counts the whole days between a given date and now.
 */
package com.welmelin.android.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static long daysDiffFromCurrentDate(Date date) {
        long days;
        if (date == null)
            days = Long.MAX_VALUE;
        else {
            Calendar c1 = Calendar.getInstance();
            c1.setTime(date);
            Calendar c2 = Calendar.getInstance();

            long diff = c2.getTimeInMillis() - c1.getTimeInMillis();
            long dt = 1000 * 60 * 60 * 24;
            // Integer division truncates toward zero: 36 hours ago gives 1, and a future date
            // gives 0 or less.
            days = diff / dt;
        }
        return days;
    }

}
