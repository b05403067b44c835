// Adapter for Glide's SimpleTarget under the short name that the app's code uses: a(resource, transition)
// is its onResourceReady.
package com.bumptech.glide.request.a;

import com.bumptech.glide.request.b.f;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public abstract class h<R> extends SimpleTarget<R> {
    /** onResourceReady */
    public abstract void a(R resource, f<? super R> transition);

    @Override
    public void onResourceReady(R resource, Transition<? super R> transition) {
        a(resource, new f<>(transition));
    }

    /** onLoadFailed */
    public void c(android.graphics.drawable.Drawable errorDrawable) {
    }

    @Override
    public void onLoadFailed(android.graphics.drawable.Drawable errorDrawable) {
        c(errorDrawable);
    }
}
