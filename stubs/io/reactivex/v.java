// Adapter for RxJava 2's SingleEmitter under the short name that the app's code uses.
package io.reactivex;

public final class v<T> {
    private final SingleEmitter<T> emitter;

    v(SingleEmitter<T> emitter) {
        this.emitter = emitter;
    }

    /** onSuccess */
    public void a(T value) {
        emitter.onSuccess(value);
    }

    /** onError */
    public void a(Throwable t) {
        emitter.onError(t);
    }

    /** onError */
    public void b(Throwable t) {
        emitter.onError(t);
    }

    public void onSuccess(T value) {
        emitter.onSuccess(value);
    }

    public void onError(Throwable t) {
        emitter.onError(t);
    }

    /** isDisposed */
    public boolean c() {
        return emitter.isDisposed();
    }
}
