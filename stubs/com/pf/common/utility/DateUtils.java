// Stand-in for the maker's common library: calendar-day comparisons and local date and time text.
package com.pf.common.utility;

import android.text.format.DateFormat;

import com.pf.common.AppContext;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    protected DateUtils() {
    }

    private static int dayNumber(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.YEAR) * 400 + c.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameDay(Date a, Date b) {
        return a != null && b != null && dayNumber(a) == dayNumber(b);
    }

    public static boolean isToday(Date d) {
        return isSameDay(d, new Date());
    }

    /** Negative, zero or positive as a's calendar day is before, on or after b's. */
    public static int compareDays(Date a, Date b) {
        return Integer.compare(dayNumber(a), dayNumber(b));
    }

    /** The date in the user's short date format. */
    public static String formatDate(Date d) {
        return DateFormat.getDateFormat(AppContext.get()).format(d);
    }

    /** The time in the user's 12 or 24 hour format. */
    public static String formatTime(Date d) {
        return DateFormat.getTimeFormat(AppContext.get()).format(d);
    }
}
