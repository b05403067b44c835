// Stand-in for the maker's common library: the name of the per-language data folder in use.
package com.pf.common.utility;

public final class StoragePathUtils {
    private StoragePathUtils() {
    }

    public static String getStoragePath() {
        return DirectoryHelper.getLanguageCode(AppLocale.getLocale());
    }
}
