// Adapter for Glide's Transition under the short name that the app's code uses: hands on to it.
package com.bumptech.glide.request.b;

import com.bumptech.glide.request.transition.Transition;

public final class f<R> implements Transition<R> {
    private final Transition<? super R> delegate;

    public f(Transition<? super R> delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean transition(R current, ViewAdapter adapter) {
        return delegate != null && ((Transition<R>) delegate).transition(current, adapter);
    }
}
