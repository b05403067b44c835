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

    public static a_2 of(CompletableSource source) {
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

    /** create */
    public static a_2 a(d_2 source) {
        return of(Completable.create(emitter -> source.a(new b_2(emitter))));
    }

    /** defer */
    public static a_2 a(Callable<? extends CompletableSource> supplier) {
        return of(Completable.defer(supplier));
    }

    /** fromAction */
    public static a_2 a(Action action) {
        return of(Completable.fromAction(action));
    }

    /** fromRunnable */
    public static a_2 a(Runnable run) {
        return of(Completable.fromRunnable(run));
    }

    /** fromFuture */
    public static a_2 a(java.util.concurrent.Future<?> future) {
        return of(Completable.fromFuture(future));
    }

    /** complete */
    public static a_2 b() {
        return of(Completable.complete());
    }

    /** error */
    public static a_2 b(Throwable error) {
        return of(Completable.error(error));
    }

    /** fromCallable */
    public static a_2 b(Callable<?> callable) {
        return of(Completable.fromCallable(callable));
    }

    /** merge */
    public static a_2 b(Iterable<? extends CompletableSource> sources) {
        return of(Completable.merge(sources));
    }

    /** mergeArray */
    public static a_2 b(CompletableSource... sources) {
        return of(Completable.mergeArray(sources));
    }

    // ---- operators

    /** observeOn */
    public final a_2 a(Scheduler scheduler) {
        return of(observeOn(scheduler));
    }

    /** subscribeOn */
    public final a_2 b(Scheduler scheduler) {
        return of(subscribeOn(scheduler));
    }

    /** subscribe */
    public final io.reactivex.disposables.b_2 a(Action onComplete, Consumer<? super Throwable> onError) {
        return io.reactivex.disposables.b_2.of(subscribe(onComplete, onError));
    }

    /** onErrorResumeNext */
    public final a_2 a(Function<? super Throwable, ? extends CompletableSource> resume) {
        return of(onErrorResumeNext(resume));
    }

    /** andThen */
    public final a_2 b(CompletableSource next) {
        return of(andThen(next));
    }

    /** doOnComplete */
    public final a_2 b(Action onComplete) {
        return of(doOnComplete(onComplete));
    }

    /** subscribe */
    public final void a(CompletableObserver observer) {
        subscribe(observer);
    }

    /** andThen */
    public final <T> u<T> b(SingleSource<T> next) {
        return u.of(andThen(next));
    }

    /** andThen */
    public final <T> n<T> b(ObservableSource<T> next) {
        return n.of(andThen(next));
    }

    /** doOnError */
    public final a_2 a(Consumer<? super Throwable> onError) {
        return of(doOnError(onError));
    }

    /** toSingleDefault */
    public final <T> u<T> a(T value) {
        return u.of(toSingleDefault(value));
    }

    /** cache */
    public final a_2 e() {
        return of(cache());
    }

    /** onErrorComplete */
    public final a_2 f() {
        return of(onErrorComplete());
    }

    /** subscribe */
    public final io.reactivex.disposables.b_2 g() {
        return io.reactivex.disposables.b_2.of(subscribe());
    }

    /** doFinally */
    public final a_2 f(Action onFinally) {
        return of(doFinally(onFinally));
    }

    /** subscribe */
    public final io.reactivex.disposables.b_2 g(Action onComplete) {
        return io.reactivex.disposables.b_2.of(subscribe(onComplete));
    }
}
