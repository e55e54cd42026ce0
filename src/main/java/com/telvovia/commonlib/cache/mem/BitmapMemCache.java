/*
 * Caches Bitmaps in the shared memory pool, wrapping each in a BitmapItem sized by its byte count;
 * the two-argument put replaces any entry for the key.
 */
package com.telvovia.commonlib.cache.mem;

import android.graphics.Bitmap;

public class BitmapMemCache extends MemoryCache<Bitmap> {

    public BitmapMemCache() {
        super();
    }

    public BitmapMemCache(final String alias) {
        super(alias);
    }

    public void put(final String key, final Bitmap value) {
        put(key, value, true);
    }

    public void put(final String key, final Bitmap value, final boolean replace) {
        super.put(key, new Items.BitmapItem(value), replace);
    }
}
