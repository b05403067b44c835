// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.network;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.UrlBuilder;

import java.net.HttpURLConnection;
import java.util.NoSuchElementException;

import io.reactivex.Scheduler;
import io.reactivex.Single;

/** One HTTP request: built by its factory when it runs, its body handed to the converter. */
public class RequestTask<T> {
    public enum RequestMethod {
        GET, POST
    }

    /** Sees every response body before it is converted. */
    public interface ResponseCallback {
        void onResponse(String url, String response);
    }

    /** Adjusts the connection before the request is sent. */
    public interface RequestOption {
        void apply(HttpURLConnection connection);
    }

    private final RequestFactory factory;
    private final ResponseConverter<T> converter;
    private final RequestMethod method;
    private final ResponseCallback callback;
    private final RequestOption option;
    final NetworkTaskManager.TaskPriority priority;

    RequestTask(Builder<T> builder) {
        this.factory = builder.factory;
        this.converter = builder.converter;
        this.method = builder.method;
        this.callback = builder.callback;
        this.option = builder.option;
        this.priority = builder.priority;
    }

    /** Sends the request on this thread and returns the converted response. */
    public T execute() throws Exception {
        UrlBuilder request = factory.buildRequest();
        String body = Http.send(request, method, option);
        if (callback != null) {
            try {
                callback.onResponse(request.toUrl(), body);
            } catch (RuntimeException e) { // the response hook only logs; it never fails the request
                com.pf.common.utility.Log.w("RequestTask", "response callback failed", e);
            }
        }
        return converter.convert(body);
    }

    /** Runs a request future as a Single, delivered on the scheduler (if any); disposing cancels it. */
    static <T> Single<T> toSingle(final ListenableFuture<T> future, Scheduler scheduler) {
        Single<T> single = Single.create(emitter -> {
            emitter.setCancellable(() -> future.cancel(true));
            Futures.addCallback(future, new FutureCallback<T>() {
                @Override
                public void onSuccess(T result) {
                    if (result != null) {
                        emitter.onSuccess(result);
                    } else {
                        emitter.tryOnError(new NoSuchElementException("The response converted to null"));
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    emitter.tryOnError(t);
                }
            }, MoreExecutors.directExecutor());
        });
        return scheduler != null ? single.observeOn(scheduler) : single;
    }

    public static class Builder<T> {
        private final RequestFactory factory;
        private final ResponseConverter<T> converter;
        private RequestMethod method = RequestMethod.POST;
        private ResponseCallback callback;
        private RequestOption option;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        private Object owner;

        public Builder(RequestFactory factory, ResponseConverter<T> converter) {
            this.factory = factory;
            this.converter = converter;
        }

        public RequestFactory getRequestFactory() {
            return factory;
        }

        public Builder<T> setMethod(RequestMethod method) {
            this.method = method;
            return this;
        }

        public Builder<T> setResponseCallback(ResponseCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder<T> setRequestOption(RequestOption option) {
            this.option = option;
            return this;
        }

        public Builder<T> setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority != null ? priority : NetworkTaskManager.TaskPriority.NORMAL;
            return this;
        }

        public Builder<T> priority(NetworkTaskManager.TaskPriority priority) {
            return setPriority(priority);
        }

        public RequestTask<T> build() {
            return new RequestTask<>(this);
        }

        /** Sends the request through the manager (after its domain is known); the result comes on the scheduler. */
        public Single<T> build(NetworkTaskManager manager, Scheduler scheduler) {
            final RequestTask<T> task = build();
            Single<T> single = Single.defer(() -> toSingle(manager.request(task), scheduler));
            return owner != null ? single.compose(RxHangUpSingle.<T>create(owner)) : single;
        }

        public Single<T> submit(NetworkTaskManager manager, Scheduler scheduler) {
            return build(manager, scheduler);
        }

        public Single<T> execute(NetworkTaskManager manager, Scheduler scheduler) {
            return build(manager, scheduler);
        }

        public Single<T> send(NetworkTaskManager manager, Scheduler scheduler) {
            return build(manager, scheduler);
        }

        public Single<T> runOn(NetworkTaskManager manager, Scheduler scheduler) {
            return build(manager, scheduler);
        }

        public Single<T> start(NetworkTaskManager manager, Scheduler scheduler) {
            return build(manager, scheduler);
        }

        /** Holds back the result once the owner (an activity, see RxHangUpSingle) is gone. */
        public Builder<T> with(Object owner) {
            this.owner = owner;
            return this;
        }
    }
}
