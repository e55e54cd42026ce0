package com.telvovia.commonlib.cache.mem.pool;

import android.os.Handler;
import android.os.SystemClock;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.CommonUtils;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Cache for objects.
 * The cached objects are eiter held by HARD references or SOFT references.
 * The cache ensures that the number of references and the amount of used memory is within
 * the specified limits
 */
public class MemoryPool {

    /**
     * Milliseconds after the last user leaves before all pools soften their hard references.
     */
    private static final int CLEAR_CACHE_DELAY = 3000;
    /**
     * Weak references, so registration never keeps a pool or a user alive.
     */
    private static final LinkedList<WeakReference<MemoryPool>> POOLS = new LinkedList<>();
    private static final LinkedList<WeakReference<Object>> USERS = new LinkedList<>();
    private static final Object LOCK = new Object();
    /**
     * Handler() binds to the Looper of the thread that loads this class, so that thread needs one.
     * The delayed reduce runs there.
     */
    private static final Handler HANDLER = new Handler();

    /**
     * Object from the memory pool
     */
    public static abstract class Item {
        /**
         * At most one of mValue and mValueRef holds the value. Both empty means the value was
         * collected.
         */
        private Object mValue = null;
        private SoftReference<Object> mValueRef = null;
        private long mCreationTime = 0;
        private long mLastAccessTime = 0;

        public Item(final Object value) {
            mValue = value;
            mCreationTime = SystemClock.elapsedRealtime();
            mLastAccessTime = mCreationTime;
            updateLastAccessTime();
        }

        public long getCreationTime() {
            return mCreationTime;
        }

        public long getLastAccessTime() {
            return mLastAccessTime;
        }

        public void updateLastAccessTime() {
            mLastAccessTime = SystemClock.elapsedRealtime();
        }

        public Object getValue() {
            // Returns null once the soft reference has been cleared, and callers treat that as a
            // missing entry.
            return (mValue != null ? mValue : (mValueRef != null ? mValueRef.get() : null));
        }

        public void makeSoftReference() {
            if (mValue != null) {
                mValueRef = new SoftReference<>(mValue);
                mValue = null;
            }
        }

        public void makeHardReference() {
            if (mValueRef != null) {
                // If the referent was already collected, the item is left with no value and is
                // dropped by the next trim or get.
                mValue = mValueRef.get();
                mValueRef = null;
            }
        }

        public boolean isSoftReferenced() {
            return (mValueRef != null);
        }

        public boolean isHardReferenced() {
            return (mValue != null);
        }

        public int estimateMemFootprint() {
            // Soft-referenced items count 0, which is how softening brings the estimate under the
            // limit.
            return (mValue != null ? estimateMemFootprint(mValue) : 0);
        }

        protected abstract int estimateMemFootprint(final Object value);
    }

    /**
     * Filter
     */
    public interface Filter {
        /**
         * This method is invoked by different methods of the MemoryPool class
         *
         * @param key   - key
         * @param value - value
         * @return true, if the current {key,value} pair must be processed by the corresponding method, false if not
         */
        boolean filter(final Object key, final Object value);
    }

    /**
     * Reduces memory usage in all pools
     */
    private static final Runnable mReduceMemUsageRunnable = new Runnable() {
        @Override
        public void run() {
            reduceMemUsageInAllPools();
        }
    };

    private final Object mLockObject = new Object();
    private final HashMap<Object, Item> mHashMap = new HashMap<>();
    private final int mMaxReferences;
    private final int mMaxSize;

    /**
     * Constructor
     *
     * @param maxReferences - max cached references, must be >= 0
     * @param maxSize       - max memory usage, must be >= 0
     */
    public MemoryPool(final int maxReferences, final int maxSize) {
        super();
        // Negative limits are clamped to 0. A reference limit of 0 empties the pool on every put.
        mMaxReferences = Math.max(maxReferences, 0);
        mMaxSize = Math.max(maxSize, 0);
        synchronized (LOCK) {
            CommonUtils.addWeakObjectToList(this, POOLS);
        }
    }

    /**
     * Puts an item in the memory pool
     *
     * @param key     - object's key
     * @param value   - object
     * @param replace - true, if you want to replace item for the specified key; false if you don't
     */
    public <T extends Item> void put(final Object key, final T value, final boolean replace) {
        if (key == null || value == null) {
            throw new IllegalArgumentException("key/value is null");
        }

        synchronized (mLockObject) {
            // With replace false an existing entry is kept, even if its value was already
            // collected.
            if (replace || !mHashMap.containsKey(key)) {
                mHashMap.put(key, value);
                // Runs on every insertion, and relies on mLockObject being held.
                trim();
            }
        }
    }

    /**
     * Returns the item from the memory pool or null if not found
     *
     * @param key            - item's key
     * @param cacheValidTime - amount of time (in millis) that the returned item must be fresh
     */
    public Object get(final Object key, final long cacheValidTime) {

        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        synchronized (mLockObject) {

            final Item item = mHashMap.get(key);
            if (item != null) {
                // The access time is refreshed even for stale entries that are removed below.
                item.updateLastAccessTime();
                final long age = (SystemClock.elapsedRealtime() - item.getCreationTime());
                // Age counts from creation, not last access. A non-positive validity always misses
                // and removes the entry.
                if (cacheValidTime > 0 && age >= 0 && age < cacheValidTime) {
                    final Object value = item.getValue();
                    if (value != null) {
                        // A hit promotes a softened value back to a hard reference.
                        item.makeHardReference();
                        return value;
                    } else {
                        remove(key);
                        return null;
                    }
                } else {
                    remove(key);
                }
            }
            return null;
        }
    }

    /**
     * Removes object from the memory pool
     *
     * @param key - object's key
     */
    public void remove(final Object key) {
        synchronized (mLockObject) {
            mHashMap.remove(key);
        }
    }

    /**
     * Clears all pools
     */
    public static void clearAllPools() {
        synchronized (LOCK) {
            final Iterator<WeakReference<MemoryPool>> iter = POOLS.iterator();
            while (iter.hasNext()) {
                final MemoryPool pool = iter.next().get();
                if (pool != null) {
                    pool.clear(null);
                }
            }
        }
    }

    /**
     * Clears the pool
     *
     * @param filter - filter, or null if you don't need to filter anything
     */
    public void clear(final Filter filter) {

        synchronized (mLockObject) {

            if (filter != null) {
                for (final Iterator<Object> i = mHashMap.keySet().iterator(); i.hasNext(); ) {
                    final Object key = i.next();
                    final Item item = mHashMap.get(key);
                    if (item != null) {
                        // The filter may see a null value for a softened entry whose referent is
                        // gone.
                        if (filter.filter(key, item.getValue())) {
                            i.remove();
                        }
                    } else {
                        i.remove();
                    }
                }
            } else {
                mHashMap.clear();
            }
        }
    }

    /**
     * Reduces memory usage by all pools
     */
    public static void reduceMemUsageInAllPools() {
        synchronized (LOCK) {
            final Iterator<WeakReference<MemoryPool>> iter = POOLS.iterator();
            while (iter.hasNext()) {
                final MemoryPool pool = iter.next().get();
                if (pool != null) {
                    pool.reduceMemUsage(null);
                }
            }
        }
    }

    /**
     * Reduces memory usage by this pool
     *
     * @param filter - filter, or null if you don't need to filter anything
     */
    public void reduceMemUsage(final Filter filter) {

        synchronized (mLockObject) {

            // Entries are softened, not removed, so memory is freed only when the collector clears
            // them.
            for (final Iterator<Object> i = mHashMap.keySet().iterator(); i.hasNext(); ) {
                final Object key = i.next();
                final Item item = mHashMap.get(key);
                if (item != null) {
                    if (filter == null || filter.filter(key, item.getValue())) {
                        item.makeSoftReference();
                    }
                } else {
                    i.remove();
                }
            }
        }
    }

    /**
     * Clears the pools in response to the low memory warning
     */
    public static void handleLowMemory() {
        // Low memory drops every entry in every pool instead of softening them.
        clearAllPools();
    }

    /**
     * Exposes the per-pool lock so subclasses can hold it across several calls.
     */
    protected final Object getLockObject() {
        return mLockObject;
    }

    /**
     * Add user
     *
     * @param user
     */
    public static void addUser(final Object user) {
        if (Assert.ASSERT(user != null)) {
            synchronized (LOCK) {
                CommonUtils.addWeakObjectToList(user, USERS);
                // Any registered user cancels a pending delayed reduce.
                HANDLER.removeCallbacks(mReduceMemUsageRunnable);
            }
        }
    }

    /**
     * Remove user
     *
     * @param user
     */
    public static void removeUser(final Object user) {
        if (Assert.ASSERT(user != null)) {
            synchronized (LOCK) {
                CommonUtils.removeWeakObjectFromList(user, USERS);
                // Only the user list becoming empty schedules the reduce.
                if (USERS.isEmpty()) {
                    HANDLER.postDelayed(mReduceMemUsageRunnable, CLEAR_CACHE_DELAY);
                }
            }
        }
    }

    /**
     * Removes all objects with no values and objects that exceed the limits for memory usage and references
     */
    private void trim() {

        // Remove items with no values
        for (final Iterator<Object> i = mHashMap.keySet().iterator(); i.hasNext(); ) {
            final Object key = i.next();
            final Item item = mHashMap.get(key);
            if (item == null || item.getValue() == null) {
                i.remove();
            }
        }

        // Remove old items
        while (mHashMap.size() > mMaxReferences) {

            // Count limit: soft and hard entries alike are removed whole, least recently accessed
            // first.
            final Object key = getLatestKey(true/*softReferences*/,
                    true/*hardReferences*/);

            if (key == null) {
                break;
            }

            // Remove the entire record
            mHashMap.remove(key);
        }

        // Turn old hard references into soft ones
        while (estimateSize() > Math.max(mMaxSize, 0)) {

            // Size limit: only hard entries are candidates, and each is softened rather than
            // removed. The loop stops when none is left.
            final Object key = getLatestKey(false/*softReferences*/,
                    true/*hardReferences*/);

            if (key == null) {
                break;
            }

            final Item item = mHashMap.get(key);
            if (item != null) {
                item.makeSoftReference();
            } else {
                mHashMap.remove(key);
            }
        }
    }

    /**
     * Returns the key of the least recently accessed item
     *
     * @param softReferences - consider items which are soft reference
     * @param hardReferences - consider items which are hard reference
     */
    private Object getLatestKey(final boolean softReferences,
                                final boolean hardReferences) {
        Object latestKey = null;
        long lastAccessTime = Long.MAX_VALUE;

        for (final Object key : mHashMap.keySet()) {
            final Item item = mHashMap.get(key);
            // The strict comparison keeps the first of equally old items in map iteration order.
            // Items are never null here because put rejects null values.
            if (item.getLastAccessTime() < lastAccessTime) {

                if (!softReferences && item.isSoftReferenced()) {
                    continue;
                }

                if (!hardReferences && item.isHardReferenced()) {
                    continue;
                }

                lastAccessTime = item.getLastAccessTime();
                latestKey = key;
            }
        }
        return latestKey;
    }

    /**
     * Estimates the total memory footprint of the items in the pool
     *
     * @return returns memory footprint in bytes
     */
    private int estimateSize() {
        int bytes = 0;
        for (final Object key : mHashMap.keySet()) {
            final Item item = mHashMap.get(key);
            bytes += item.estimateMemFootprint();
        }
        return bytes;
    }
}
