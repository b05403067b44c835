// Stand-in for the maker's common library: a background task whose result is handed to chained tasks
// and to listeners on the main thread.
package com.pf.common.utility;

import com.pf.common.AppContext;

import io.reactivex.Single;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PromisedTask<Param, Progress, Result> {
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "PromisedTask");
        t.setDaemon(true);
        return t;
    });

    /** The failure of a task, with an error code. */
    public static class TaskError extends Exception {
        public int errorCode;

        public TaskError() {
        }

        public TaskError(String message) {
            super(message);
        }

        public TaskError(Throwable cause) {
            super(cause);
        }

        public TaskError(int errorCode) {
            this.errorCode = errorCode;
        }

        public TaskError withErrorCode(int code) {
            errorCode = code;
            return this;
        }

        public TaskError setErrorCode(int code) {
            return withErrorCode(code);
        }

        public TaskError withMessage(String message) {
            TaskError e = new TaskError(message);
            e.errorCode = errorCode;
            if (getCause() != null) {
                e.initCause(getCause());
            }
            return e;
        }

        @Override
        public String toString() {
            return "TaskError{code=" + errorCode + ", " + super.toString() + "}";
        }
    }

    /** Receives a task's outcome on the main thread. */
    public abstract static class TaskListener<T> {
        protected void onDone(T result) {
            onSuccess(result);
        }

        protected void onSuccess(T result) {
            onResult(result);
        }

        protected void onResult(T result) {
        }

        protected void onError(TaskError error) {
            onError(error.errorCode);
        }

        protected void onError(int code) {
        }

        protected void onCancel() {
        }

        /** Reports a failure with the error code from inside the listener. */
        protected void fail(int errorCode) {
            onError(errorCode);
        }
    }

    public abstract static class Callback<T> extends TaskListener<T> {
    }

    public abstract static class TaskCallback<T> extends TaskListener<T> {
    }

    public abstract static class ResultCallback<T> extends TaskListener<T> {
    }

    public abstract static class Listener<T> extends TaskListener<T> {
    }

    public abstract static class ResultHandler<T> extends TaskListener<T> {
    }

    private final List<TaskListener<? super Result>> listeners = new CopyOnWriteArrayList<>();
    private final CountDownLatch finished = new CountDownLatch(1);
    private volatile boolean done;
    private volatile boolean cancelled;
    private volatile Result result;
    private volatile TaskError error;

    /** The work; by default hands on to doInBackground. */
    protected Result run(Param param) throws TaskError {
        return doInBackground(param);
    }

    /** By default hands on to process. */
    protected Result doInBackground(Param param) throws TaskError {
        return process(param);
    }

    /** By default the parameter itself is the result. */
    @SuppressWarnings("unchecked")
    public Result process(Param param) throws TaskError {
        return (Result) param;
    }

    public PromisedTask<Param, Progress, Result> execute(final Param param) {
        EXECUTOR.execute(() -> {
            if (cancelled || error != null) {
                finish();
                return;
            }
            try {
                Result r = run(param);
                if (error == null && !cancelled) {
                    result = r;
                }
            } catch (TaskError e) {
                error = e;
            } catch (RuntimeException e) {
                error = new TaskError(e);
            }
            finish();
        });
        return this;
    }

    /** Marks the running task failed; its result is dropped. */
    protected void fail(TaskError e) {
        error = e;
    }

    public void cancel(int code) {
        error = new TaskError(code);
        cancelled = true;
    }

    public boolean cancel(boolean mayInterrupt) {
        cancelled = true;
        return !done;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    private void finish() {
        done = true;
        finished.countDown();
        AppContext.post(() -> {
            if (cancelled) {
                onCancel();
            } else if (error != null) {
                onTaskError(error);
            } else {
                onDone(result);
            }
            for (TaskListener<? super Result> l : listeners) {
                deliver(l);
            }
        });
    }

    private void deliver(TaskListener<? super Result> l) {
        if (cancelled) {
            l.onCancel();
        } else if (error != null) {
            l.onError(error);
        } else {
            l.onDone(result);
        }
    }

    protected void onDone(Result r) {
    }

    protected void onTaskError(TaskError e) {
        onError(e);
    }

    protected void onError(TaskError e) {
        onError(e.errorCode);
    }

    protected void onError(int code) {
        Log.w("PromisedTask", "error " + code, error);
    }

    protected void onCancel() {
    }

    /** Adds a listener; one added after the task finished is told right away on the main thread. */
    public PromisedTask<Param, Progress, Result> then(final TaskListener<? super Result> l) {
        listeners.add(l);
        if (done) {
            listeners.remove(l);
            AppContext.post(() -> deliver(l));
        }
        return this;
    }

    public PromisedTask<Param, Progress, Result> done(TaskListener<? super Result> l) {
        return then(l);
    }

    public PromisedTask<Param, Progress, Result> addCallback(TaskListener<? super Result> l) {
        return then(l);
    }

    public PromisedTask<Param, Progress, Result> addListener(TaskListener<? super Result> l) {
        return then(l);
    }

    public PromisedTask<Param, Progress, Result> whenDone(TaskListener<? super Result> l) {
        return then(l);
    }

    /** Runs the next task with this task's result; a failure or cancel is passed on instead. */
    public <R2> PromisedTask<Result, ?, R2> then(final PromisedTask<Result, ?, R2> next) {
        EXECUTOR.execute(() -> {
            try {
                finished.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (cancelled) {
                next.cancel(error != null ? error.errorCode : 0);
                next.execute(null);
            } else if (error != null) {
                next.fail(error);
                next.execute(null);
            } else {
                next.execute(result);
            }
        });
        return next;
    }

    /** Completes when the task gives a result; a failure, a cancel or a null result is an error. */
    public io.reactivex.Completable toCompletable() {
        return toSingle().ignoreElement();
    }

    /** The result as a Single; a failure, a cancel or a null result is an error. */
    public Single<Result> toSingle() {
        return Single.create(emitter -> then(new TaskListener<Result>() {
            @Override
            protected void onDone(Result r) {
                if (r == null) {
                    emitter.onError(new NoSuchElementException("task gave no result"));
                } else {
                    emitter.onSuccess(r);
                }
            }

            @Override
            protected void onError(TaskError e) {
                emitter.onError(e);
            }

            @Override
            protected void onCancel() {
                emitter.onError(new CancellationException("task cancelled"));
            }
        }));
    }

    /** Waits for the task's result. */
    public Result get() throws InterruptedException, ExecutionException {
        finished.await();
        if (error != null) {
            throw new ExecutionException(error);
        }
        return result;
    }
}
