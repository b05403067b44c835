// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.pf.common.network.download.DownloadProgress;

/** Download events: progress as a fraction 0..1 of the file, and the finished result. */
public final class DownloadStatus {
    private DownloadStatus() {
    }

    public static class Progress implements DownloadReport.Progress, DownloadEvent.Progress, DownloadEvents.Progress, DownloadState.Progress, DownloadProgress {
        private final Keys.Key key;
        private final double progress;

        public Progress(Keys.Key key, double progress) {
            this.key = key;
            this.progress = progress;
        }

        @Override
        public Keys.Key getKey() {
            return key;
        }

        @Override
        public double getProgress() {
            return progress;
        }

        @Override
        public double getPercent() {
            return progress;
        }
    }

    public interface Result extends DownloadTask.Result {
    }
}
