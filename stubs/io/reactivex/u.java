// Adapter for RxJava 2's Single under the short name that the app's code uses: wraps a Single and
// hands every call on to it.
package io.reactivex;

import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class u<T> extends Single<T> implements y<T> {
    private final SingleSource<T> source;

    u(SingleSource<T> source) {
        this.source = source;
    }

    @SuppressWarnings("unchecked")
    public static <T> u<T> of(SingleSource<? extends T> source) {
        return source instanceof u ? (u<T>) source : new u<>((SingleSource<T>) source);
    }

    @Override
    protected void subscribeActual(SingleObserver<? super T> observer) {
        source.subscribe(observer);
    }

    // ---- factories

    /** defer (the supplier may give a raw source) */
    @SuppressWarnings("unchecked")
    public static <T, S extends SingleSource<? extends T>> u<T> a(Callable<S> supplier) {
        return of(Single.defer((Callable<SingleSource<T>>) (Callable) supplier));
    }

    /** fromFuture */
    public static <T> u<T> a(java.util.concurrent.Future<? extends T> future) {
        return of(Single.fromFuture(future));
    }

    /** create */
    public static <T> u<T> a(final x<T> onSubscribe) {
        return of(Single.create(emitter -> onSubscribe.subscribe(new v<>(emitter))));
    }

    /** wrap */
    public static <T> u<T> a(SingleSource<T> source) {
        return of(source);
    }

    /** zip */
    public static <T1, T2, R> u<R> a(SingleSource<? extends T1> s1, SingleSource<? extends T2> s2,
            BiFunction<? super T1, ? super T2, ? extends R> zipper) {
        return of(Single.zip(s1, s2, zipper));
    }

    /** zip of three */
    public static <T1, T2, T3, R> u<R> a(SingleSource<? extends T1> s1, SingleSource<? extends T2> s2, SingleSource<? extends T3> s3,
            io.reactivex.functions.Function3<? super T1, ? super T2, ? super T3, ? extends R> zipper) {
        return of(Single.zip(s1, s2, s3, zipper));
    }

    /** zipWith */
    public final <U, R> u<R> a(SingleSource<? extends U> other, BiFunction<? super T, ? super U, ? extends R> zipper) {
        return of(zipWith(other, zipper));
    }

    /** filter */
    public final j<T> a(io.reactivex.b.k<? super T> predicate) {
        return j.of(filter(predicate));
    }

    /** zip */
    public static <T, R> u<R> a(Iterable<? extends SingleSource<? extends T>> sources, Function<? super Object[], ? extends R> zipper) {
        return of(Single.zip(sources, zipper));
    }

    /** just */
    public static <T> u<T> b(T value) {
        return of(Single.just(value));
    }

    /** error */
    public static <T> u<T> b(Throwable error) {
        return of(Single.<T>error(error));
    }

    /** fromCallable */
    public static <T> u<T> c(Callable<? extends T> callable) {
        return of(Single.fromCallable(callable));
    }

    // ---- operators

    /** observeOn */
    public final u<T> a(Scheduler scheduler) {
        return of(observeOn(scheduler));
    }

    /** subscribeOn */
    public final u<T> b(Scheduler scheduler) {
        return of(subscribeOn(scheduler));
    }

    /** flatMap (the mapper may give a raw source) */
    @SuppressWarnings("unchecked")
    public final <R, S extends SingleSource<? extends R>> u<R> a(Function<? super T, S> mapper) {
        return of(flatMap((Function<? super T, SingleSource<R>>) (Function) mapper));
    }

    /** subscribe */
    public final void a(SingleObserver<? super T> observer) {
        subscribe(observer);
    }

    /** doFinally */
    public final u<T> a(io.reactivex.functions.Action onFinally) {
        return of(doFinally(onFinally));
    }

    /** cache */
    public final u<T> a() {
        return of(cache());
    }

    /** retry */
    public final u<T> a(long times) {
        return of(retry(times));
    }

    /** onErrorReturn */
    public final u<T> f(Function<Throwable, ? extends T> valueSupplier) {
        return of(onErrorReturn(valueSupplier));
    }

    /** retryWhen */
    public final u<T> h(Function<? super Flowable<Throwable>, ? extends org.reactivestreams.Publisher<?>> handler) {
        return of(retryWhen(handler));
    }

    /** toFuture */
    public final java.util.concurrent.Future<T> h() {
        return toFuture();
    }

    /** subscribe */
    public final io.reactivex.disposables.b_2 a(Consumer<? super T> onSuccess, Consumer<? super Throwable> onError) {
        return io.reactivex.disposables.b_2.of(subscribe(onSuccess, onError));
    }

    /** timeout */
    public final u<T> a(long timeout, TimeUnit unit) {
        return of(timeout(timeout, unit));
    }

    /** blockingGet */
    public final T b() {
        return blockingGet();
    }

    /** flattenAsObservable */
    public final <U> n<U> b(Function<? super T, ? extends Iterable<? extends U>> mapper) {
        return n.of(flattenAsObservable(mapper));
    }

    /** doOnSuccess */
    public final u<T> c(Consumer<? super T> onSuccess) {
        return of(doOnSuccess(onSuccess));
    }

    /** subscribeWith */
    public final io.reactivex.d.a_2<? super T> c(io.reactivex.d.a_2<? super T> observer) {
        return subscribeWith(observer);
    }

    /** flatMapCompletable */
    public final a_2 d(Function<? super T, ? extends CompletableSource> mapper) {
        return a_2.of(flatMapCompletable(mapper));
    }

    /**
     * doOnError; varargs, so that an untyped lambda given to d still means flatMapCompletable and
     * only a typed consumer picks this one.
     */
    @SafeVarargs
    public final u<T> d(io.reactivex.b.f<? super Throwable>... onError) {
        u<T> single = this;
        for (io.reactivex.b.f<? super Throwable> consumer : onError) {
            single = of(single.doOnError(consumer));
        }
        return single;
    }

    /** map */
    public final <R> u<R> e(Function<? super T, ? extends R> mapper) {
        return of(map(mapper));
    }

    /** ignoreElement */
    public final a_2 e() {
        return a_2.of(ignoreElement());
    }

    /** ignoreElement */
    public final a_2 f() {
        return a_2.of(ignoreElement());
    }

    /** doFinally */
    public final u<T> b(io.reactivex.functions.Action onFinally) {
        return of(doFinally(onFinally));
    }

    /** toObservable */
    public final n<T> j() {
        return n.of(toObservable());
    }
}
