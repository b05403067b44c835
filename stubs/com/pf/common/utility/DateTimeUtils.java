// Stand-in for the maker's common library: local date and time text.
package com.pf.common.utility;

import java.util.Date;

public final class DateTimeUtils extends DateUtils {
    private DateTimeUtils() {
    }

    public static String getDateString(Date d) {
        return formatDate(d);
    }

    public static String getTimeString(Date d) {
        return formatTime(d);
    }
}
