// Stand-in for the maker's common library: the key of the locale in use.
package com.pf.common.utility;

public final class LocaleUtils {
    private LocaleUtils() {
    }

    public static String getLocaleKey() {
        return DirectoryHelper.getLanguageCode(AppLocale.getLocale());
    }
}
