// Stand-in for the maker's common library: a named LRU cache of bitmaps limited in kilobytes.
package com.pf.common.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ResourceCache<K> extends LruCache<K, Bitmap> {
    private final String name;

    public ResourceCache(int maxKilobytes, String name) {
        super(maxKilobytes);
        this.name = name;
    }

    @Override
    protected int sizeOf(K key, Bitmap value) {
        return Math.max(1, value.getAllocationByteCount() / 1024);
    }

    public String getName() {
        return name;
    }
}
