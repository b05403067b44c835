// Stand-in for the maker's common library: numbers from values that may be missing or text.
package com.pf.common.utility;

public final class NumberUtils {
    private NumberUtils() {
    }

    /** A number, or a decimal text; 0 when missing or not a number. */
    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException again) {
                return 0L;
            }
        }
    }

    public static long valueOrZero(Object value) {
        return toLong(value);
    }
}
