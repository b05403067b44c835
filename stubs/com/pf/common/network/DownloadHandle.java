// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.Single;

/** A download whose results and progress are replayed to late subscribers. */
public interface DownloadHandle extends DownloadTask {
    boolean isReady();

    Single<DownloadStatus.Result> observeResults();

    Single<DownloadStatus.Result> subscribeWith(Consumer<DownloadStatus.Progress> progressHandler);

    Single<DownloadStatus.Result> subscribeWithScheduler(Consumer<DownloadStatus.Progress> progressHandler, Scheduler observeOnScheduler);

    ListenableFuture<DownloadStatus.Result> toFuture(TaskContext context);

    /** The results here are the download results, so each is a DownloadEvents.Result. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    default <R extends DownloadState.Result> Single<R> observe(Consumer<? super DownloadStatus.Progress> progress, Scheduler scheduler) {
        Single results = progress == null ? observeResults()
                : subscribeWithScheduler(progress::accept, scheduler != null ? scheduler : null);
        return scheduler != null ? results.observeOn(scheduler) : results;
    }
}
