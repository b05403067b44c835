// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

/** A download whose outcome is a file future, with its progress as a stream. */
public abstract class DownloadUnit implements DownloadTask {
    private final Keys.Key key;
    protected final SettableFuture<File> future = SettableFuture.create();
    private final Subject<DownloadStatus.Progress> progressEvents = BehaviorSubject.<DownloadStatus.Progress>create().toSerialized();
    private volatile double progress;

    protected DownloadUnit(Keys.Key key) {
        this.key = key;
        future.addListener(progressEvents::onComplete, MoreExecutors.directExecutor());
    }

    public Keys.Key getKey() {
        return key;
    }

    /** The downloaded file. */
    public ListenableFuture<File> getFuture() {
        return future;
    }

    @Override
    public double getProgress() {
        return progress;
    }

    protected void reportProgress(double value) {
        progress = value;
        progressEvents.onNext(new DownloadStatus.Progress(key, value));
    }

    @Override
    public boolean cancel() {
        return future.cancel(true);
    }

    public Single<DownloadEvents.Result> asSingle() {
        return observe(null, null);
    }

    /** The result; meanwhile each progress event goes to the consumer. */
    public Single<DownloadEvents.Result> observe(Consumer<? super DownloadStatus.Progress> listener) {
        return observe(listener, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <R extends DownloadState.Result> Single<R> observe(final Consumer<? super DownloadStatus.Progress> listener, final Scheduler scheduler) {
        Single<DownloadEvents.Result> single = Single.create(emitter -> {
            Disposable watching = listener == null ? Disposables.empty()
                    : (scheduler != null ? progressEvents.observeOn(scheduler) : progressEvents).subscribe(listener, e -> { });
            emitter.setDisposable(watching);
            Futures.addCallback(getFuture(), new FutureCallback<File>() {
                @Override
                public void onSuccess(File file) {
                    emitter.onSuccess(new DownloadOutcome(key, file));
                }

                @Override
                public void onFailure(Throwable t) {
                    emitter.tryOnError(t);
                }
            }, MoreExecutors.directExecutor());
        });
        return (Single<R>) (scheduler != null ? single.observeOn(scheduler) : single);
    }

    /** The result as a future; the listener (if any) hears the progress. */
    public ListenableFuture<DownloadEvents.Result> toFuture(final ProgressListener listener) {
        final SettableFuture<DownloadEvents.Result> result = SettableFuture.create();
        Disposable d = this.<DownloadEvents.Result>observe(listener == null ? null : p -> listener.onProgress(p.getProgress()), null)
                .subscribe(result::set, result::setException);
        result.addListener(() -> {
            if (result.isCancelled()) d.dispose();
        }, MoreExecutors.directExecutor());
        return result;
    }
}
