// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx;

import io.reactivex.CompletableObserver;
import io.reactivex.FlowableSubscriber;
import io.reactivex.MaybeObserver;
import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import org.reactivestreams.Subscription;

/**
 * One observer for every stream kind (Observable, Single, Maybe, Completable, Flowable): each value goes
 * to onValue, completion (or a Single's success) runs onDone, and an error goes to onError.
 */
public final class RxObserver<T> implements Observer<T>, SingleObserver<T>, MaybeObserver<T>, CompletableObserver, FlowableSubscriber<T>, Disposable {
    private final Consumer<? super T> onValue;
    private final Action onDone;
    private final Consumer<? super Throwable> onError;

    RxObserver(Consumer<? super T> onValue, Action onDone, Consumer<? super Throwable> onError) {
        this.onValue = onValue;
        this.onDone = onDone;
        this.onError = onError != null ? onError : RxErrorLogger.INSTANCE;
    }

    static <T> RxObserver<T> ofValue(Consumer<? super T> onValue) {
        return new RxObserver<>(onValue, null, null);
    }

    static <T> RxObserver<T> ofDone(Action onDone) {
        return new RxObserver<>(null, onDone, null);
    }

    static <T> RxObserver<T> ignoring() {
        return new RxObserver<>(null, null, null);
    }

    static <T> RxObserver<T> ofError(Consumer<? super Throwable> onError) {
        return new RxObserver<>(null, null, onError);
    }

    private volatile Disposable upstream;
    private volatile Subscription subscription;
    private volatile boolean disposed;

    @Override
    public void onSubscribe(Disposable d) {
        upstream = d;
        if (disposed) {
            d.dispose();
        }
    }

    @Override
    public void onSubscribe(Subscription s) {
        subscription = s;
        s.request(Long.MAX_VALUE);
    }

    /** Stops the stream this observer is subscribed to. */
    @Override
    public void dispose() {
        disposed = true;
        Disposable d = upstream;
        if (d != null) {
            d.dispose();
        }
        Subscription s = subscription;
        if (s != null) {
            s.cancel();
        }
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    @Override
    public void onNext(T value) {
        if (onValue == null) return;
        try {
            onValue.accept(value);
        } catch (Throwable t) {
            Exceptions.throwIfFatal(t);
            onError(t);
        }
    }

    @Override
    public void onSuccess(T value) {
        onNext(value);
        onComplete();
    }

    @Override
    public void onComplete() {
        if (onDone == null) return;
        try {
            onDone.run();
        } catch (Throwable t) {
            Exceptions.throwIfFatal(t);
            onError(t);
        }
    }

    @Override
    public void onError(Throwable e) {
        try {
            onError.accept(e);
        } catch (Throwable t) {
            Exceptions.throwIfFatal(t);
            RxErrorLogger.INSTANCE.accept(t);
        }
    }
}
