// Adapter for Glide's DrawableTransitionOptions under the short name that the app's code uses.
package com.bumptech.glide.load.resource.b;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public final class c {
    /** withCrossFade() */
    public DrawableTransitionOptions a() {
        return DrawableTransitionOptions.withCrossFade();
    }
}
