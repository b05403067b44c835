// Adapter for Glide's BitmapTransitionOptions under the short name that the app's code uses.
package com.bumptech.glide.load.resource.bitmap;

public final class f {
    /** withCrossFade() */
    public BitmapTransitionOptions a() {
        return BitmapTransitionOptions.withCrossFade();
    }
}
