// Adapter for RxJava 2's Maybe under the short name that the app's code uses: wraps a Maybe.
package io.reactivex;

public class j<T> extends Maybe<T> {
    private final MaybeSource<T> source;

    j(MaybeSource<T> source) {
        this.source = source;
    }

    public static <T> j<T> of(MaybeSource<T> source) {
        return source instanceof j ? (j<T>) source : new j<>(source);
    }

    @Override
    protected void subscribeActual(MaybeObserver<? super T> observer) {
        source.subscribe((MaybeObserver<T>) observer);
    }

    /** observeOn */
    public final j<T> a(Scheduler scheduler) {
        return of(observeOn(scheduler));
    }

    /** subscribe */
    public final io.reactivex.disposables.b_2 a(io.reactivex.functions.Consumer<? super T> onSuccess,
            io.reactivex.functions.Consumer<? super Throwable> onError) {
        return io.reactivex.disposables.b_2.of(subscribe(onSuccess, onError));
    }

    /** map */
    public final <R> j<R> d(io.reactivex.functions.Function<? super T, ? extends R> mapper) {
        return of(map(mapper));
    }

    /** flatMapCompletable */
    public final a_2 c(io.reactivex.functions.Function<? super T, ? extends CompletableSource> mapper) {
        return a_2.of(flatMapCompletable(mapper));
    }

    /** toSingle(defaultValue) */
    public final u<T> b(T defaultValue) {
        return u.of(toSingle(defaultValue));
    }

    /** empty() */
    public static <T> j<T> a() {
        return of(Maybe.<T>empty());
    }
}
