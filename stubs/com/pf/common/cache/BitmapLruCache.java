// Stand-in for the maker's common library: a named LRU cache of bitmaps limited in kilobytes.
package com.pf.common.cache;

import android.graphics.Bitmap;

public class BitmapLruCache<K> extends ResourceCache<K> {
    public BitmapLruCache(int maxKilobytes, String name) {
        super(maxKilobytes, name);
    }

    public Bitmap getBitmap(K key) {
        return get(key);
    }

    public void clear() {
        evictAll();
    }
}
