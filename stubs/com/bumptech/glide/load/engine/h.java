// Adapter for Glide's DiskCacheStrategy constants under the short name that the app's code uses.
package com.bumptech.glide.load.engine;

public final class h {
    /** DiskCacheStrategy.ALL */
    public static final DiskCacheStrategy a = DiskCacheStrategy.ALL;
    /** DiskCacheStrategy.NONE */
    public static final DiskCacheStrategy b = DiskCacheStrategy.NONE;

    private h() {
    }
}
