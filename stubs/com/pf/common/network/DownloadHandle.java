// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;

import io.reactivex.Scheduler;
import io.reactivex.b.f;
import io.reactivex.functions.Consumer;
import io.reactivex.t;
import io.reactivex.u;

/** A download whose results and progress are replayed to late subscribers. */
public interface DownloadHandle extends DownloadTask {
    boolean isReady();

    u<DownloadStatus.Result> observeResults();

    u<DownloadStatus.Result> subscribeWith(f<DownloadStatus.Progress> progressHandler);

    u<DownloadStatus.Result> subscribeWithScheduler(f<DownloadStatus.Progress> progressHandler, t observeOnScheduler);

    ListenableFuture<DownloadStatus.Result> toFuture(TaskContext context);

    /** The results here are the download results, so each is a DownloadEvents.Result. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    default <R extends DownloadState.Result> u<R> observe(Consumer<? super DownloadStatus.Progress> progress, Scheduler scheduler) {
        u results = progress == null ? observeResults()
                : subscribeWithScheduler(progress::accept, scheduler != null ? t.of(scheduler) : null);
        return scheduler != null ? u.of(results.observeOn(scheduler)) : results;
    }
}
