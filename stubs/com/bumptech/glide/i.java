// Adapter for Glide's RequestBuilder under the short name that the app's code uses: hands on to it.
package com.bumptech.glide;

import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;

public final class i<T> {
    private final RequestBuilder<T> builder;

    i(RequestBuilder<T> builder) {
        this.builder = builder;
    }

    public RequestBuilder<T> unwrap() {
        return builder;
    }

    /** load */
    public i<T> a(Object model) {
        return new i<>(builder.load(model));
    }

    /** apply */
    public i<T> a(RequestOptions options) {
        return new i<>(builder.apply(options));
    }

    /** diskCacheStrategy */
    public i<T> a(DiskCacheStrategy strategy) {
        return new i<>(builder.apply(RequestOptions.diskCacheStrategyOf(strategy)));
    }

    /** transition */
    public i<T> a(TransitionOptions<?, ? super T> options) {
        return new i<>(builder.transition(options));
    }

    /** listener */
    public i<T> a(RequestListener<T> listener) {
        return new i<>(builder.listener(listener));
    }

    /** into */
    public ViewTarget<ImageView, T> a(ImageView view) {
        return builder.into(view);
    }

    /** into */
    public <Y extends Target<T>> Y a(Y target) {
        return builder.into(target);
    }

    /** submit */
    public com.bumptech.glide.request.FutureTarget<T> c() {
        return builder.submit();
    }
}
