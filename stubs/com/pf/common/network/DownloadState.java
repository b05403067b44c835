// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

/** Download events (see DownloadStatus). */
public final class DownloadState {
    private DownloadState() {
    }

    public interface Progress {
        Keys.Key getKey();

        double getProgress();
    }

    /** Each of the other result types; DownloadEvents.Result extends it. */
    public interface Result extends DownloadReport.Complete, DownloadStatus.Result, DownloadEvent.Result, DownloadEvent.Completed,
            Download.Result, com.pf.common.network.download.DownloadResult, com.pf.common.network.response.DownloadResult,
            com.pf.common.network.result.DownloadResult {
    }
}
