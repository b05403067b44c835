// Stand-in for the maker's common library: the locale in use.
package com.pf.common.utility;

import java.util.Locale;

public final class LocaleHelper {
    private LocaleHelper() {
    }

    public static Locale getLocale() {
        return AppLocale.getLocale();
    }
}
