// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import java.io.File;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.Single;

/** A running download. Progress is a fraction 0..1; the result names the key and the downloaded file. */
public interface DownloadTask {
    double getProgress();

    /** Stops the download; returns whether this call stopped it. */
    default boolean cancel() {
        return false;
    }

    /**
     * The result, delivered on the scheduler (if any); meanwhile each progress event goes to the consumer
     * (if any). Unsubscribing only stops watching; cancel() stops the download. The result is a
     * DownloadEvents.Result, so R may be any type between it and DownloadState.Result.
     */
    <R extends DownloadState.Result> Single<R> observe(Consumer<? super DownloadStatus.Progress> progress, Scheduler scheduler);

    default Single<DownloadEvents.Result> observeProgress(Consumer<? super DownloadStatus.Progress> progress, Scheduler scheduler) {
        return this.<DownloadEvents.Result>observe(progress, scheduler);
    }

    default Single<DownloadEvents.Result> toSingle(Consumer<? super DownloadStatus.Progress> progress, Scheduler scheduler) {
        return this.<DownloadEvents.Result>observe(progress, scheduler);
    }

    default Single<DownloadEvents.Result> execute() {
        return this.<DownloadEvents.Result>observe(null, null);
    }

    interface Result {
        Keys.Key getKey();

        File getFile();

        File getTargetFile();

        File getDownloadedFile();
    }
}
