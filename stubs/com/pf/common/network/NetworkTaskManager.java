// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.NamedThreadFactory;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * Runs network work on a small pool, higher priority first. Requests wait until the DomainHandler has
 * found the server domain; the handler's own requests go through the RequestManager, which does not wait.
 */
public class NetworkTaskManager {
    /** Later constants run first. */
    public enum TaskPriority {
        LOW, NORMAL, HIGH
    }

    private static volatile boolean printRequest;

    private final DomainHandler domainHandler;
    private final RequestManager requestManager = new RequestManager();
    private final Set<Job<?>> pending = ConcurrentHashMap.newKeySet();
    private final AtomicLong sequence = new AtomicLong();
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS,
            new PriorityBlockingQueue<>(), NamedThreadFactory.create("NetworkTaskManager"));

    public NetworkTaskManager(DomainHandler domainHandler) {
        this.domainHandler = domainHandler;
        executor.allowCoreThreadTimeOut(true);
    }

    public static void setPrintNetworkRequest(boolean print) {
        printRequest = print;
    }

    public static boolean isPrintRequest() {
        return printRequest;
    }

    /** The server domain, once the DomainHandler has found it (null when there is no handler). */
    public ListenableFuture<String> getInitFuture() {
        return domainHandler != null ? domainHandler.getDomain(requestManager) : Futures.immediateFuture(null);
    }

    /** Runs the work on the pool at the given priority. */
    public <T> ListenableFuture<T> submit(Callable<T> work, TaskPriority priority) {
        Job<T> job = new Job<>(work, priority != null ? priority : TaskPriority.NORMAL, sequence.incrementAndGet());
        pending.add(job);
        job.future.addListener(() -> pending.remove(job), MoreExecutors.directExecutor());
        executor.execute(job);
        return job.future;
    }

    /** Starts the download at its priority; cancelling the future stops it. */
    public ListenableFuture<java.io.File> submit(final Downloader downloader) {
        downloader.requested();
        ListenableFuture<java.io.File> future = submit(downloader, downloader.priority);
        future.addListener(() -> {
            if (future.isCancelled()) downloader.cancel();
        }, MoreExecutors.directExecutor());
        return future;
    }

    /** Sends the request once the domain is known. */
    public <T> ListenableFuture<T> request(final RequestTask<T> task) {
        return Futures.transformAsync(getInitFuture(), domain -> submit(task::execute, task.priority), MoreExecutors.directExecutor());
    }

    public void cancelAllTasks() {
        for (Job<?> job : pending) {
            job.future.cancel(true);
        }
    }

    /** Completes once no submitted work is left. */
    public Completable awaitIdle() {
        return Completable.fromCallable(() -> {
            for (Job<?> job : pending) {
                try {
                    job.future.get();
                } catch (Exception ignored) {
                    // Only the end of the work matters here.
                }
            }
            return true;
        });
    }

    /** Sends requests at once, without waiting for the domain. */
    public final class RequestManager {
        public <T> Single<T> execute(RequestTask<T> task) {
            return Single.defer(() -> RequestTask.toSingle(submit(task::execute, task.priority), null));
        }
    }

    /** Queued work: runs once, unless its future was cancelled first. */
    private static final class Job<T> implements Runnable, Comparable<Job<?>> {
        final SettableFuture<T> future = SettableFuture.create();
        private final Callable<T> work;
        private final TaskPriority priority;
        private final long order;

        Job(Callable<T> work, TaskPriority priority, long order) {
            this.work = work;
            this.priority = priority;
            this.order = order;
        }

        @Override
        public void run() {
            if (future.isDone()) return;
            try {
                future.set(work.call());
            } catch (Throwable t) {
                future.setException(t);
            }
        }

        @Override
        public int compareTo(Job<?> other) {
            int byPriority = other.priority.compareTo(priority);
            return byPriority != 0 ? byPriority : Long.compare(order, other.order);
        }
    }
}
