// Stand-in for the maker's common library: runs doInBackground on a worker thread and reports the
// outcome to a callback on the main thread.
package com.pf.common.utility;

import com.pf.common.AppContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BackgroundTask<Params, Progress, Result> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "BackgroundTask");
        t.setDaemon(true);
        return t;
    });

    /**
     * Told of success through onDone (then onSuccess, then onResult) or of failure through onError
     * (then onFailure); onComplete follows either way, with a null result after a failure.
     */
    public abstract static class Callback<Result> {
        public void onDone(BackgroundTask<?, ?, Result> task, Result result) {
            onSuccess(task, result);
        }

        public void onSuccess(BackgroundTask<?, ?, Result> task, Result result) {
            onResult(task, result);
        }

        public void onResult(BackgroundTask<?, ?, Result> task, Result result) {
        }

        public void onError(BackgroundTask<?, ?, Result> task, Throwable t) throws Throwable {
            onFailure(task, t);
        }

        public void onFailure(BackgroundTask<?, ?, Result> task, Throwable t) {
            Log.w("BackgroundTask", "failed", t);
        }

        public void onComplete(BackgroundTask<?, ?, Result> task, Result result) {
        }
    }

    public abstract static class TaskCallback<Result> extends Callback<Result> {
    }

    protected abstract Result doInBackground(Params... params) throws Throwable;

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Callback<Result> callback, final Params... params) {
        EXECUTOR.execute(() -> {
            try {
                final Result result = doInBackground(params);
                AppContext.post(() -> {
                    callback.onDone(this, result);
                    callback.onComplete(this, result);
                });
            } catch (final Throwable t) {
                AppContext.post(() -> {
                    try {
                        callback.onError(this, t);
                    } catch (Throwable again) {
                        Log.e("BackgroundTask", "callback failed", again);
                    }
                    callback.onComplete(this, null);
                });
            }
        });
        return this;
    }
}
