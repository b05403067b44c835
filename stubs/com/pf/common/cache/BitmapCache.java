// Stand-in for the maker's common library: an LRU cache of bitmaps counted by entries.
package com.pf.common.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache<K> extends LruCache<K, Bitmap> {
    public BitmapCache(int maxEntries) {
        super(maxEntries);
    }
}
