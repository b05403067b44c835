// Adapter for RxJava 2's Observable under the short name that the app's code uses: wraps an
// Observable and hands every call on to it.
package io.reactivex;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class n<T> extends Observable<T> implements q<T> {
    private final ObservableSource<T> source;

    n(ObservableSource<T> source) {
        this.source = source;
    }

    @SuppressWarnings("unchecked")
    public static <T> n<T> of(ObservableSource<? extends T> source) {
        return source instanceof n ? (n<T>) source : new n<>((ObservableSource<T>) source);
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        source.subscribe(observer);
    }

    // ---- factories

    /** interval */
    public static n<Long> a(long period, TimeUnit unit) {
        return of(Observable.interval(period, unit));
    }

    /** range */
    public static n<Integer> a(int start, int count) {
        return of(Observable.range(start, count));
    }

    /** just */
    public static <T> n<T> b(T value) {
        return of(Observable.just(value));
    }

    /** fromIterable */
    public static <T> n<T> b(Iterable<? extends T> values) {
        return of(Observable.fromIterable(values));
    }

    /** fromCallable */
    public static <T> n<T> b(Callable<? extends T> callable) {
        return of(Observable.fromCallable(callable));
    }

    /** merge */
    public static <T> n<T> c(Iterable<? extends ObservableSource<? extends T>> sources) {
        return of(Observable.merge(sources));
    }

    // ---- operators

    /** observeOn */
    public final n<T> a(Scheduler scheduler) {
        return of(observeOn(scheduler));
    }

    /** subscribeOn */
    public final n<T> b(Scheduler scheduler) {
        return of(subscribeOn(scheduler));
    }

    /** filter */
    public final n<T> a(Predicate<? super T> predicate) {
        return of(filter(predicate));
    }

    /** flatMap (the mapper may give a raw source) */
    @SuppressWarnings("unchecked")
    public final <R, S extends ObservableSource<? extends R>> n<R> a(Function<? super T, S> mapper) {
        return of(flatMap((Function<? super T, ObservableSource<R>>) (Function) mapper));
    }

    /** subscribe */
    public final io.reactivex.disposables.b_2 a(Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        return io.reactivex.disposables.b_2.of(subscribe(onNext, onError));
    }

    /** concatMapIterable */
    public final <U> n<U> b(Function<? super T, ? extends Iterable<? extends U>> mapper) {
        return of(concatMapIterable(mapper));
    }

    /** flatMapIterable */
    public final <U> n<U> g(Function<? super T, ? extends Iterable<? extends U>> mapper) {
        return of(flatMapIterable(mapper));
    }

    /** concatMapSingle (the mapper may give a raw source) */
    @SuppressWarnings("unchecked")
    public final <R, S extends SingleSource<? extends R>> n<R> i(Function<? super T, S> mapper) {
        return of(concatMapSingle((Function<? super T, SingleSource<R>>) (Function) mapper));
    }

    /** subscribe */
    public final io.reactivex.disposables.b_2 a(Consumer<? super T> onNext, Consumer<? super Throwable> onError,
            io.reactivex.functions.Action onComplete) {
        return io.reactivex.disposables.b_2.of(subscribe(onNext, onError, onComplete));
    }

    /** flatMapSingle (the mapper may give a raw source) */
    @SuppressWarnings("unchecked")
    public final <R, S extends SingleSource<? extends R>> n<R> c(Function<? super T, S> mapper) {
        return of(flatMapSingle((Function<? super T, SingleSource<R>>) (Function) mapper));
    }

    /** filter */
    public final n<T> c(Predicate<? super T> predicate) {
        return of(filter(predicate));
    }

    /** doOnDispose */
    public final n<T> b(io.reactivex.functions.Action onDispose) {
        return of(doOnDispose(onDispose));
    }

    /** doOnComplete */
    public final n<T> c(io.reactivex.functions.Action onComplete) {
        return of(doOnComplete(onComplete));
    }

    /** concatMap (the mapper may give a raw source) */
    @SuppressWarnings("unchecked")
    public final <R, S extends ObservableSource<? extends R>> n<R> e(Function<? super T, S> mapper) {
        return of(concatMap((Function<? super T, ObservableSource<R>>) (Function) mapper));
    }

    /** map */
    public final <R> n<R> k(Function<? super T, ? extends R> mapper) {
        return of(map(mapper));
    }

    /** onErrorReturn */
    public final n<T> l(Function<? super Throwable, ? extends T> valueSupplier) {
        return of(onErrorReturn(valueSupplier));
    }

    /** toList */
    public final u<List<T>> h() {
        return u.of(toList());
    }

    /** toList */
    public final u<List<T>> k() {
        return u.of(toList());
    }

    /** flatMapCompletable */
    public final a_2 f(Function<? super T, ? extends CompletableSource> mapper) {
        return a_2.of(flatMapCompletable(mapper));
    }
}
