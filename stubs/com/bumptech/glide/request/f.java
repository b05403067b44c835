// Adapter for Glide's RequestListener under the short name that the app's code uses: a(e, ...) is
// onLoadFailed and a(resource, ...) onResourceReady.
package com.bumptech.glide.request;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.a.j;
import com.bumptech.glide.request.target.Target;

public interface f<R> extends RequestListener<R> {
    /** onLoadFailed */
    boolean a(GlideException e, Object model, j<R> target, boolean isFirstResource);

    /** onResourceReady */
    boolean a(R resource, Object model, j<R> target, DataSource dataSource, boolean isFirstResource);

    @Override
    default boolean onLoadFailed(GlideException e, Object model, Target<R> target, boolean isFirstResource) {
        return a(e, model, j.of(target), isFirstResource);
    }

    @Override
    default boolean onResourceReady(R resource, Object model, Target<R> target, DataSource dataSource,
            boolean isFirstResource) {
        return a(resource, model, j.of(target), dataSource, isFirstResource);
    }
}
