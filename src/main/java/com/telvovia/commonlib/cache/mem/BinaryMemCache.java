/*
 * Caches byte arrays in the shared memory pool, wrapping each in a BinaryItem sized by array
 * length; the two-argument put replaces any existing entry.
 */
package com.telvovia.commonlib.cache.mem;

public class BinaryMemCache extends MemoryCache<byte[]> {

    public BinaryMemCache() {
        super();
    }

    public BinaryMemCache(final String alias) {
        super(alias);
    }

    public void put(final String key, final byte[] value) {
        put(key, value, true);
    }

    public void put(final String key, final byte[] value, final boolean replace) {
        super.put(key, new Items.BinaryItem(value), replace);
    }
}
