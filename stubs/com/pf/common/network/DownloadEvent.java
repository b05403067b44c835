// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

/** Download events (see DownloadStatus). */
public final class DownloadEvent {
    private DownloadEvent() {
    }

    public interface Progress {
        Keys.Key getKey();

        double getProgress();
    }

    public interface Result extends DownloadTask.Result {
    }

    public interface Completed extends DownloadTask.Result {
    }
}
