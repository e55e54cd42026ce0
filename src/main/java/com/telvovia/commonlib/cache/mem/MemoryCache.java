package com.telvovia.commonlib.cache.mem;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.telvovia.commonlib.cache.mem.pool.MemoryPool;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Hardware;

/**
 * All instances share one static MemoryPool, so its limits apply to all of them together. Entries
 * are told apart by (alias, key), so two caches with the same alias see each other's entries.
 */
public class MemoryCache<Value> {

    /**
     * Memory pool
     */
    private static final MemoryPool POOL = new MemoryPool(getDefaultMemoryReferencesCount(),
            getDefaultMemoryPoolSize());

    /**
     * Compound key object.
     * In order to get high speed cache we create and reuse a single compound key object per thread
     */
    private static final ThreadLocal<CompoundKey> COMPOUND_KEY = new ThreadLocal<CompoundKey>() {
        @Override
        protected CompoundKey initialValue() {
            // One mutable key per thread, used for lookups and removals only. It must never be
            // stored in the pool, because reusing it would change a stored map key.
            return new CompoundKey();
        }
    };

    /**
     * Compound key.
     * Used as a key in the memory pool
     */
    private static class CompoundKey {

        private String mAlias = null;
        private String mKey = null;

        public CompoundKey() {
            super();
        }

        public CompoundKey(final String alias, final String key) {
            modify(alias, key);
        }

        public CompoundKey modify(final String alias, final String key) {
            mAlias = alias;
            mKey = key;
            return this;
        }

        @Override
        public boolean equals(final Object o) {
            boolean equals = false;
            if (o instanceof CompoundKey) {
                final String alias = ((CompoundKey) o).mAlias;
                final String key = ((CompoundKey) o).mKey;
                equals = (TextUtils.equals(mAlias, alias) && TextUtils.equals(mKey, key));
            }
            return equals;
        }

        @Override
        public int hashCode() {
            // Sum of both hashes, with null parts counting 0, which stays consistent with equals.
            // Swapped alias and key collide but are still told apart by equals.
            int hc = 0;
            hc += (mAlias != null ? mAlias.hashCode() : 0);
            hc += (mKey != null ? mKey.hashCode() : 0);
            return hc;
        }
    }

    protected static class Items {

        public static class ObjectItem extends MemoryPool.Item {
            public ObjectItem(final Object obj) {
                super(obj);
            }

            @Override
            public int estimateMemFootprint(final Object value) {
                // Values that do not implement MemFootprintEstimator count 0, so they never push
                // the pool over its size limit.
                return (value instanceof MemFootprintEstimator
                        ? ((MemFootprintEstimator) value).estimateMemFootprint()
                        : 0);
            }
        }

        public static class StringItem extends MemoryPool.Item {
            public StringItem(final String string) {
                super(string);
            }

            @Override
            public int estimateMemFootprint(final Object value) {
                // Two bytes per UTF-16 char. For example, a 10-character string counts as 20
                // bytes.
                return (value instanceof String ? ((String) value).length() * 2 : 0);
            }
        }

        public static class BitmapItem extends MemoryPool.Item {
            public BitmapItem(final Bitmap bitmap) {
                super(bitmap);
            }

            @Override
            public int estimateMemFootprint(final Object value) {
                // Recycled bitmaps count 0. From KITKAT on the allocation size is used, which can
                // exceed getByteCount for a reused buffer.
                return (value instanceof Bitmap && !((Bitmap) value).isRecycled()
                        ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? ((Bitmap) value).getAllocationByteCount()
                        : ((Bitmap) value).getByteCount())
                        : 0);
            }
        }

        public static class BinaryItem extends MemoryPool.Item {
            public BinaryItem(final byte[] data) {
                super(data);
            }

            @Override
            public int estimateMemFootprint(final Object value) {
                return (value instanceof byte[] ? ((byte[]) value).length : 0);
            }
        }
    }

    /**
     * Estimates the default memory pool size
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static int getDefaultMemoryPoolSize() {
        final int size = Hardware.estimateTotalMemory();
        final int memory;
        // MEM_SIZE_UNKNOWN and MEM_SIZE_LESS_256MB share the smallest budget, and anything above
        // MEM_SIZE_LESS_2GB gets the largest. Sizes are in bytes, e.g. 5120000 is 5000 KiB.
        switch (size) {
            case Hardware.MEM_SIZE_UNKNOWN:
            case Hardware.MEM_SIZE_LESS_256MB:
                memory = 5120000;
                break;
            case Hardware.MEM_SIZE_LESS_512MB:
                memory = 10240000;
                break;
            case Hardware.MEM_SIZE_LESS_1GB:
                memory = 30720000;
                break;
            case Hardware.MEM_SIZE_LESS_2GB:
                memory = 61440000;
                break;
            default:
                memory = 102400000;
                break;
        }
        return memory;
    }

    /**
     * Estimates the default memory references count
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static int getDefaultMemoryReferencesCount() {
        final int size = Hardware.estimateTotalMemory();
        final int count;
        // Same tiers as the pool size. Each step doubles the count, from 256 up to 4096.
        switch (size) {
            case Hardware.MEM_SIZE_UNKNOWN:
            case Hardware.MEM_SIZE_LESS_256MB:
                count = 256;
                break;
            case Hardware.MEM_SIZE_LESS_512MB:
                count = 512;
                break;
            case Hardware.MEM_SIZE_LESS_1GB:
                count = 1024;
                break;
            case Hardware.MEM_SIZE_LESS_2GB:
                count = 2048;
                break;
            default:
                count = 4096;
                break;
        }
        return count;
    }

    private final String mAlias;

    /**
     * Constructor
     */
    public MemoryCache() {
        // A null alias forms a group of its own, since TextUtils.equals matches null to null.
        this(null);
    }

    /**
     * Constructor
     *
     * @param alias - cache alias, used to separate entries of different caches in the shared pool
     */
    public MemoryCache(final String alias) {
        super();
        mAlias = alias;
    }

    /**
     * Returns the alias
     */
    public String getAlias() {
        return mAlias;
    }

    /**
     * Returns the object that is in the memory pool
     *
     * @param key - object's key
     */
    public Value get(final String key) {
        // Long.MAX_VALUE lets any entry pass the age check, so only eviction, removal or clearing
        // ends its life.
        return get(key, Long.MAX_VALUE);
    }

    /**
     * Returns the object that is in the memory pool
     *
     * @param key            - object's key
     * @param cacheValidTime - required age of the returned object in milliseconds. If the actual age will be older, the function will return null
     */
    @SuppressWarnings("unchecked")
    public Value get(final String key, final long cacheValidTime) {
        Value value = null;
        try {
            // Any exception from the pool triggers an assert and yields null.
            value = (Value) POOL.get(COMPOUND_KEY.get().modify(mAlias, key), cacheValidTime);
        } catch (final Exception e) {
            Assert.ASSERT();
        }
        return value;
    }

    /**
     * Removes cashed object
     *
     * @param key - object's key
     */
    public void remove(final String key) {
        POOL.remove(COMPOUND_KEY.get().modify(mAlias, key));
    }

    /**
     * Clears the memory pool
     */
    public void clear() {
        clear(null);
    }

    /**
     * Clears the memory pool
     *
     * @param filter - filter
     */
    public void clear(final MemoryPool.Filter filter) {
        // Wraps the caller's filter so only entries with this instance's alias are removed. The
        // caller sees the plain key, and the value may be null once a soft reference was cleared.
        final MemoryPool.Filter f = new MemoryPool.Filter() {
            @Override
            public boolean filter(final Object key, final Object value) {
                boolean canBeRemoved = false;

                // Compound key for the current MemoryCache instance
                if (key instanceof CompoundKey) {
                    if (TextUtils.equals(((CompoundKey) key).mAlias, mAlias)) {
                        canBeRemoved = (filter == null || filter.filter(((CompoundKey) key).mKey, value));
                    }
                }
                return canBeRemoved;
            }
        };
        POOL.clear(f);
    }

    /**
     * Reduces memory usage by the current MemoryCache object
     */
    public void reduceMemUsage() {
        reduceMemUsage(null);
    }

    /**
     * Reduces memory usage by the current MemoryCache object
     *
     * @param filter - filter
     */
    public void reduceMemUsage(final MemoryPool.Filter filter) {
        // Same alias scoping as clear. Matching entries are softened, not removed.
        final MemoryPool.Filter f = new MemoryPool.Filter() {
            @Override
            public boolean filter(final Object key, final Object value) {
                boolean canBeReduced = false;

                // Compound key for the current MemoryCache instance
                if (key instanceof CompoundKey) {
                    if (TextUtils.equals(((CompoundKey) key).mAlias, mAlias)) {
                        canBeReduced = (filter == null || filter.filter(((CompoundKey) key).mKey, value));
                    }
                }
                return canBeReduced;
            }
        };
        POOL.reduceMemUsage(f);
    }

    protected <T extends MemoryPool.Item> void put(String key, T value, boolean override) {
        // A fresh CompoundKey is stored because the thread-local one is reused and would change
        // after insertion.
        POOL.put(new CompoundKey(mAlias, key), value, override);
    }
}
