// Stand-in for the maker's common library: an LRU cache of bitmaps limited in kilobytes (the name only
// labels it for the caller).
package com.pf.common.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ResourceCache<K> extends LruCache<K, Bitmap> {
    public ResourceCache(int maxKilobytes, String name) {
        super(maxKilobytes);
    }

    @Override
    protected int sizeOf(K key, Bitmap value) {
        return Math.max(1, value.getAllocationByteCount() / 1024);
    }
}
