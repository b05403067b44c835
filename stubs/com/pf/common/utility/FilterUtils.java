// Stand-in for the maker's common library: parses filter version numbers.
package com.pf.common.utility;

public final class FilterUtils {
    private FilterUtils() {
    }

    /** The version as a number, or the default if missing or not a number. */
    public static float parseOrDefault(String version, float defaultValue) {
        if (version == null) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(version.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
