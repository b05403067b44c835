// Adapter for RxJava 2's Completable under the short name that the app's code uses: wraps a
// Completable and hands every call on to it.
package io.reactivex;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.concurrent.Callable;

public class a_2 extends Completable implements e_2 {
    private final CompletableSource source;

    a_2(CompletableSource source) {
        this.source = source;
    }

    public static a_2 wrap(CompletableSource source) {
        return source instanceof a_2 ? (a_2) source : new a_2(source);
    }

    @Override
    protected void subscribeActual(CompletableObserver observer) {
        source.subscribe(observer);
    }

    /** subscribe, as a CompletableSource */
    @Override
    public void a(c_2 observer) {
        subscribe(observer);
    }

    // ---- factories

    /** defer */
    public static a_2 a(Callable<? extends CompletableSource> supplier) {
        return wrap(Completable.defer(supplier));
    }

    /** fromRunnable */
    public static a_2 a(Runnable run) {
        return wrap(Completable.fromRunnable(run));
    }

    /** complete */
    public static a_2 b() {
        return wrap(Completable.complete());
    }

    /** error */
    public static a_2 b(Throwable error) {
        return wrap(Completable.error(error));
    }

    /** fromCallable */
    public static a_2 b(Callable<?> callable) {
        return wrap(Completable.fromCallable(callable));
    }

    /** merge */
    public static a_2 b(Iterable<? extends CompletableSource> sources) {
        return wrap(Completable.merge(sources));
    }

    // ---- operators

    /** observeOn */
    public final a_2 a(Scheduler scheduler) {
        return wrap(observeOn(scheduler));
    }

    /** subscribeOn */
    public final a_2 b(Scheduler scheduler) {
        return wrap(subscribeOn(scheduler));
    }

    /** subscribe */
    public final io.reactivex.disposables.b_2 a(Action onComplete, Consumer<? super Throwable> onError) {
        return io.reactivex.disposables.b_2.of(subscribe(onComplete, onError));
    }

    /** onErrorResumeNext */
    public final a_2 a(Function<? super Throwable, ? extends CompletableSource> resume) {
        return wrap(onErrorResumeNext(resume));
    }

    /** andThen */
    public final a_2 b(CompletableSource next) {
        return wrap(andThen(next));
    }

    /** doOnComplete */
    public final a_2 b(Action onComplete) {
        return wrap(doOnComplete(onComplete));
    }

    /** subscribe */
    public final io.reactivex.disposables.b_2 g(Action onComplete) {
        return io.reactivex.disposables.b_2.of(subscribe(onComplete));
    }
}
