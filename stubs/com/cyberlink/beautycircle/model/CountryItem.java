// Stand-in for the community module's country entry: a country locale, named in a display locale.
package com.cyberlink.beautycircle.model;

import java.util.Locale;

public class CountryItem {
    private final Locale locale;
    private final Locale displayLocale;

    public CountryItem(Locale locale, Locale displayLocale) {
        this.locale = locale;
        this.displayLocale = displayLocale != null ? displayLocale : Locale.getDefault();
    }

    /** The locale code, e.g. "en_US". */
    public String getCode() {
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }

    public String getCountryCode() {
        return locale.getCountry();
    }

    public String getName() {
        return locale.getDisplayCountry(displayLocale);
    }

    @Override
    public String toString() {
        return getName();
    }
}
