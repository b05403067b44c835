// Adapter for RxJava 2's CompositeDisposable under the short name that the app's code uses.
package io.reactivex.disposables;

public final class a_2 implements b_2 {
    private final CompositeDisposable delegate = new CompositeDisposable();

    /** add */
    public boolean a(Disposable d) {
        return delegate.add(d);
    }

    /** remove (and dispose) */
    public boolean b(Disposable d) {
        return delegate.remove(d);
    }

    /** clear */
    public void d() {
        delegate.clear();
    }

    @Override
    public void dispose() {
        delegate.dispose();
    }

    @Override
    public boolean isDisposed() {
        return delegate.isDisposed();
    }
}
