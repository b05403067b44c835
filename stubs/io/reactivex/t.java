// Adapter for RxJava 2's Scheduler under the short name that the app's code uses.
package io.reactivex;

public class t extends Scheduler {
    private final Scheduler delegate;

    public t(Scheduler delegate) {
        this.delegate = delegate;
    }

    public static t of(Scheduler s) {
        return s instanceof t ? (t) s : new t(s);
    }

    @Override
    public Worker createWorker() {
        return delegate.createWorker();
    }
}
