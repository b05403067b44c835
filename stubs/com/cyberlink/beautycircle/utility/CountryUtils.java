// Stand-in for the community module's country helpers.
package com.cyberlink.beautycircle.utility;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class CountryUtils {
    /** The member states of the European Union, plus the other EEA states and the UK, by ISO code. */
    private static final Set<String> EU = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU",
            "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"));

    private CountryUtils() {
    }

    /** Whether the country (ISO code, or a locale code such as "fr_FR") is in the EU/EEA. */
    public static boolean isEu(String country) {
        if (country == null) {
            return false;
        }
        int sep = Math.max(country.lastIndexOf('_'), country.lastIndexOf('-'));
        String code = (sep >= 0 ? country.substring(sep + 1) : country).toUpperCase(Locale.US);
        return EU.contains(code);
    }
}
