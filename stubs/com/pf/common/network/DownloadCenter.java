// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

/** Finds a running download by key (null when none runs). */
public final class DownloadCenter {
    private DownloadCenter() {
    }

    public static DownloadTask find(Keys.Key key) {
        return DownloadUnitHolder.INSTANCE.find(key);
    }
}
