// Adapter for Glide's RequestManager under the short name that the app's code uses: hands on to it.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public final class j {
    private final RequestManager manager;

    j(RequestManager manager) {
        this.manager = manager;
    }

    public RequestManager unwrap() {
        return manager;
    }

    /** asBitmap */
    public i<Bitmap> f() {
        return new i<>(manager.asBitmap());
    }

    /** load */
    public i<Drawable> a(Object model) {
        return new i<>(manager.load(model));
    }

    /** download */
    public i<java.io.File> b(Object model) {
        return new i<>(manager.download(model));
    }
}
