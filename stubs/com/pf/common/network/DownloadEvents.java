// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

/** Download events (see DownloadStatus). */
public final class DownloadEvents {
    private DownloadEvents() {
    }

    public interface Progress {
        Keys.Key getKey();

        double getProgress();
    }

    /** Every result type at once (see DownloadState.Result): each download result is one of these. */
    public interface Result extends DownloadState.Result {
    }
}
