// Stand-in for the maker's common library: the language code that names per-language data folders.
package com.pf.common.utility;

import android.text.TextUtils;

import java.util.Locale;

public final class DirectoryHelper {
    private DirectoryHelper() {
    }

    /** Language and country joined by an underscore, e.g. zh_CN; the language alone without a country. */
    public static String getLanguageCode(Locale locale) {
        return TextUtils.isEmpty(locale.getCountry()) ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }
}
