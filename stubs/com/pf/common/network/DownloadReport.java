// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

/** Download reports (see DownloadStatus). */
public final class DownloadReport {
    private DownloadReport() {
    }

    public interface Progress {
        Keys.Key getKey();

        double getProgress();
    }

    public interface Complete extends DownloadTask.Result {
    }
}
