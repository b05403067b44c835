// Adapter for RxJava 2's Subject under the short name that the app's code uses: wraps a Subject and
// hands every call on to it.
package io.reactivex.subjects;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.n;
import io.reactivex.u;

public final class b_2<T> extends Subject<T> {
    private final Subject<T> delegate;

    private b_2(Subject<T> delegate) {
        this.delegate = delegate;
    }

    public static <T> b_2<T> of(Subject<T> subject) {
        return subject instanceof b_2 ? (b_2<T>) subject : new b_2<>(subject);
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        delegate.subscribe(observer);
    }

    @Override
    public void onSubscribe(Disposable d) {
        delegate.onSubscribe(d);
    }

    @Override
    public void onNext(T t) {
        delegate.onNext(t);
    }

    @Override
    public void onError(Throwable e) {
        delegate.onError(e);
    }

    @Override
    public void onComplete() {
        delegate.onComplete();
    }

    @Override
    public boolean hasObservers() {
        return delegate.hasObservers();
    }

    @Override
    public boolean hasThrowable() {
        return delegate.hasThrowable();
    }

    @Override
    public boolean hasComplete() {
        return delegate.hasComplete();
    }

    @Override
    public Throwable getThrowable() {
        return delegate.getThrowable();
    }

    /** onNext */
    public void c_(T value) {
        delegate.onNext(value);
    }

    /** onError */
    public void a(Throwable error) {
        delegate.onError(error);
    }

    /** onComplete */
    public void a() {
        delegate.onComplete();
    }

    /** hasComplete */
    public boolean m() {
        return delegate.hasComplete();
    }

    /** hide */
    public n<T> f() {
        return n.of(delegate.hide());
    }

    /** hide */
    public n<T> g() {
        return n.of(delegate.hide());
    }

    /** observeOn */
    public n<T> a(io.reactivex.Scheduler scheduler) {
        return n.of(delegate.observeOn(scheduler));
    }

    /** firstOrError */
    public u<T> j() {
        return u.of(delegate.firstOrError());
    }
}
