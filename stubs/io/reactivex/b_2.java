// Adapter for RxJava 2's CompletableEmitter under the short name that the app's code uses.
package io.reactivex;

public final class b_2 {
    private final CompletableEmitter emitter;

    b_2(CompletableEmitter emitter) {
        this.emitter = emitter;
    }

    /** onComplete */
    public void a() {
        emitter.onComplete();
    }

    /** onError */
    public void a(Throwable t) {
        emitter.onError(t);
    }
}
