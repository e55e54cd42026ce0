package com.telvovia.commonlib.utils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Array which supports key indexing, items sorting and is able to notify listeners.
 */

public class ArrayWithKey<Key, Item> {

    /**
     * Default ratio for the rebuild threshold checked in trimIndexShifts.
     */
    public final static float DEFAULT_KEY_INDEXES_REBUILD_FACTOR = 1.0f;
    /**
     * Listeners are held only through weak references. A listener with no other strong reference
     * may be collected and then silently stops receiving events, and notifications skip cleared
     * references.
     */
    private final Listeners<WeakReference<Listener<Item>>> mListeners = new Listeners<>();
    private final Items<Key, Item> mItems = new Items<>();
    /**
     * Each value packs two ints. The first is the size of mShifts when the entry was written and
     * the second is the item position at that moment. A first int of -1, written by
     * rebuildIndexes, means every shift in mShifts applies to the entry.
     */
    private final HashMap<Key, Long> mIndexes = new HashMap<>();
    /**
     * Log of (position, delta) pairs, +1 for an insert and -1 for a removal, replayed in order by
     * findIndexByKey. It is cleared on every rebuild, so its length bounds the cost of a lookup.
     */
    private final LongArrayList mShifts = new LongArrayList();
    private Comparator<Item> mComparator = null;
    private boolean mIsKeyIndexingEnabled = false;

    /**
     * Ratio of keysIndexes shifts count to square root of items count, after exceeding it indexes will be rebuilt
     */
    private float mKeysIndexesRebuildFactor = DEFAULT_KEY_INDEXES_REBUILD_FACTOR;

    /**
     * Constructor
     *
     * @param comparator                comparator to sort items, may be null
     * @param isKeyIndexingEnabled      indicates if key indexing should be enabled
     * @param keysIndexesRebuildFactor  ratio of keysIndexes shifts count to square root of items count, after exceeding it
     *                                  indexes will be rebuilt
     */
    public ArrayWithKey(final Comparator<Item> comparator, boolean isKeyIndexingEnabled, final float keysIndexesRebuildFactor) {
        mComparator = comparator;
        mIsKeyIndexingEnabled = isKeyIndexingEnabled;
        mKeysIndexesRebuildFactor = keysIndexesRebuildFactor;
    }

    /**
     * Constructor
     */
    public ArrayWithKey() {
        this(null, false);
    }

    /**
     * Constructor
     *
     * @param comparator               comparator to sort items, may be null
     * @param isKeyIndexingEnabled     indicates if key indexing should be enabled
     */
    public ArrayWithKey(final Comparator<Item> comparator, final boolean isKeyIndexingEnabled) {
        this(comparator, isKeyIndexingEnabled, DEFAULT_KEY_INDEXES_REBUILD_FACTOR);
    }

    /**
     * Adds listener
     *
     * @param listener the listener to add
     */
    public void addListener(final Listener<Item> listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    /**
     * Removes listener
     *
     * @param listener the listener to remove
     */
    public void removeListener(final Listener<Item> listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    /**
     * Returns sorter or null if sorting disabled
     *
     * @return the sorter
     */
    public Comparator<Item> getComparator() {
        return mComparator;
    }

    /**
     * Sets comparator to sort items
     *
     * @param comparator the comparator to sort items
     */
    public void setComparator(final Comparator<Item> comparator) {
        // Compared by reference. A new comparator re-sorts at once, while null only stops sorting
        // for later inserts and keeps the current order.
        if (mComparator != comparator) {
            mComparator = comparator;
            sortItems();
        }
    }

    /**
     * Returns true if key indexing enabled, false otherwise
     *
     * @return true or false
     */
    public boolean isIsKeyIndexingEnabled() {
        return mIsKeyIndexingEnabled;
    }

    /**
     * Sets key indexing enabled or disabled
     *
     * @param isKeyIndexingEnabled the flag indicating if key indexing should be enabled or disabled
     */
    public void setIsKeyIndexingEnabled(final boolean isKeyIndexingEnabled) {
        if (mIsKeyIndexingEnabled != isKeyIndexingEnabled) {
            mIsKeyIndexingEnabled = isKeyIndexingEnabled;
            rebuildIndexes(true);
        }
    }

    /**
     * Returns ratio of keysIndexes shifts count to square root of items count, after exceeding it indexes will be rebuilt
     *
     * @return keysIndexesRebuildFactor the ratio
     */
    public float getKeysIndexesRebuildFactor() {
        return mKeysIndexesRebuildFactor;
    }

    /**
     * Sets ratio of keysIndexes shifts count to square root of items count, after exceeding it indexes will be rebuilt
     *
     * @param keysIndexesRebuildFactor the new ratio
     */
    public void setKeysIndexesRebuildFactor(final int keysIndexesRebuildFactor) {
        if (!CommonUtils.floatEquals(mKeysIndexesRebuildFactor, keysIndexesRebuildFactor, Float.NaN)) {
            mKeysIndexesRebuildFactor = keysIndexesRebuildFactor;
            trimIndexShifts();
        }
    }

    /**
     * Returns items count
     *
     * @return the items count
     */
    public int getSize() {
        return mItems.getSize();
    }

    /**
     * Returns key at specified index
     *
     * @param index the item index
     * @return item key or null
     */
    public Key getKeyAt(final int index) {
        return mItems.getKeyAt(index);
    }

    /**
     * Returns item by index
     *
     * @param index the item index
     * @return item or null
     */
    public Item getItemAt(final int index) {
        return mItems.getItemAt(index);
    }

    /**
     * Returns item by key
     *
     * @param key the item key
     * @return item or null
     */
    public Item findItemByKey(final Key key) {
        Item result = null;
        final int index = findIndexByKey(key);
        if (index >= 0) {
            result = mItems.getItemAt(index);
        }
        return result;
    }

    /**
     * Finds index of item with specified key
     *
     * @param key the item key
     * @return item index or -1
     */
    public int findIndexByKey(final Key key) {
        int result = -1;
        if (mIsKeyIndexingEnabled) {
            final Long compoundIndex;
            if (key != null) {
                compoundIndex = mIndexes.get(key);
            } else {
                compoundIndex = null;
            }
            if (compoundIndex != null) {

                // If key indexing is enabled - compute actual item index by applying all index shifts
                // recorded after the key index to the key index

                final int keyIndex = DoubleInt.decodeFirstInt(compoundIndex);
                result = DoubleInt.decodeSecondInt(compoundIndex);
                for (int i = 0; i < mShifts.size(); i++) {
                    final long item = mShifts.get(i);
                    final int shiftIndex = DoubleInt.decodeFirstInt(item);
                    final int shiftCount = DoubleInt.decodeSecondInt(item);
                    // Only shifts logged after the entry was written are applied, so the shift for
                    // the entry's own insertion or move is skipped. Example: a key stored as (3,
                    // 5) skips shifts[3] = (5, +1). Then shifts[4] = (2, -1) gives 4 and shifts[5]
                    // = (4, +1) gives 5.
                    if (result >= shiftIndex && keyIndex < i) {
                        result += shiftCount;
                    }
                }
            }
        } else if (key != null) {
            // Without indexing, the lookup is a linear scan, O(n) per call.
            result = mItems.findIndexByKey(key);
        }
        return result;
    }

    /**
     * Finds index of specified item
     *
     * @param item the item
     * @return index of specified item
     */
    public int findIndexByItem(final Item item) {
        int result = -1;
        if (item != null) {
            result = mItems.findIndexByItem(item);
        }
        return result;
    }

    /**
     * Adds item to list or updates if it with specified key already exists
     *
     * @param key  the item key
     * @param item the item
     */
    public void put(final Key key, final Item item) {
        // Null keys and items are rejected, and findIndexByKey never matches a null key.
        if (key == null || item == null) {
            Assert.ASSERT();
            return;
        }

        final int keyIndex = findIndexByKey(key);
        if (keyIndex >= 0) {

            // Key with specified index already exists

            final Item oldItem = mItems.getItemAt(keyIndex);

            // If sorting enabled - check if comparator result has changed
            // If so - find the new position while the old item still keeps the order

            int findInsertIndex = keyIndex;
            if (mComparator != null && mComparator.compare(oldItem, item) != 0) {
                findInsertIndex = findInsertIndex(item);

                // The item leaves its old position first, so later positions move down by one

                if (findInsertIndex > keyIndex) {
                    findInsertIndex--;
                }
            }

            // Update details for item

            mItems.set(keyIndex, key, item);
            notifyListenersOnItemUpdated(oldItem, item, keyIndex);

            // If the position has changed - items should be reordered

            if (findInsertIndex != keyIndex) {

                // If index is beyond last item index - set it to last item index

                if (findInsertIndex >= mItems.getSize()) {
                    findInsertIndex = mItems.getSize() - 1;
                }

                // Item index has changed so update item position

                moveItem(keyIndex, findInsertIndex);
            }
        } else {

            // There is no such item yet

            // Determine item insertion position (by sorting or at the end)

            final int findInsertIndex = findInsertIndex(item);

            mItems.add(findInsertIndex, key, item);

            if (mIsKeyIndexingEnabled) {
                // The entry is stored before the shift is appended. The stored count then equals
                // the new shift's position, so that shift is skipped for this key.
                mIndexes.put(key, DoubleInt.encode(mShifts.size(), findInsertIndex));

                // Shift all item indexes, which are larger then current position of added item

                mShifts.add(DoubleInt.encode(findInsertIndex, 1));

                // Rebuild key indexes if too many shifts have accumulated

                trimIndexShifts();
            }

            notifyListenersOnItemAdded(item, findInsertIndex);
        }
    }

    /**
     * Removes item by index
     *
     * @param index the item index
     * @return removed item or null
     */
    public Item removeAt(final int index) {
        Item result = null;
        // The item is removed and the bookkeeping updated before listeners are notified, so a
        // listener sees the array without the item.
        if (Assert.ASSERT(index >= 0 && index < mItems.getSize())) {
            final Key key = mItems.getKeyAt(index);
            result = mItems.getItemAt(index);
            mItems.remove(index);
            if (mIsKeyIndexingEnabled) {
                mIndexes.remove(key);

                // Remember that index was removed.
                // All item indexes that are larger then this index must get decremented.

                mShifts.add(DoubleInt.encode(index, -1));

                // Rebuild key indexes if too many shifts have accumulated

                trimIndexShifts();
            }
            notifyListenersOnItemRemoved(result, index);
        }
        return result;
    }

    /**
     * Removes item with specified key
     *
     * @param key the item key
     * @return removed item or null
     */
    public Item removeByKey(final Key key) {
        Item result = null;
        final int index = findIndexByKey(key);
        if (index >= 0) {
            result = removeAt(index);
        }
        return result;
    }

    /**
     * Removes specified item from list
     *
     * @param item the item to remove
     * @return removed item or null
     */
    public Item removeByItem(final Item item) {
        Item result = null;
        final int index = findIndexByItem(item);
        if (index >= 0) {
            result = removeAt(index);
        }
        return result;
    }

    /**
     * Clear items collection
     */
    public void clear() {
        // An already empty collection sends no notification.
        if (mItems.getSize() > 0) {
            mItems.clear();
            mIndexes.clear();
            mShifts.clear();
            notifyListenersOnItemsRemoved();
        }
    }

    /**
     * Returns items as list
     *
     * @return items as list
     */
    public List<Item> toList(final Class<? extends Item[]> itemArrayClass) {
        return mItems.toList(itemArrayClass);
    }

    /**
     * Returns items as array
     *
     * @return items as array
     */
    public Item[] toArray(final Class<? extends Item[]> itemArrayClass) {
        return mItems.toArray(itemArrayClass);
    }

    /**
     * Returns false and changes nothing when the index check fails or both indices are equal.
     */
    private boolean moveItem(final int fromIndex, final int toIndex) {
        boolean result = true;
        if (Assert.ASSERT(
                fromIndex >= 0 && fromIndex < mItems.getSize() && toIndex >= 0 && toIndex < mItems.getSize())) {
            if (fromIndex != toIndex) {

                // Set item on new position

                final Key key = mItems.getKeyAt(fromIndex);
                mItems.move(fromIndex, toIndex);

                if (mIsKeyIndexingEnabled) {

                    // Update key index

                    mIndexes.put(key, DoubleInt.encode(mShifts.size() + 1, toIndex));

                    // Remember that item at fromIndex was removed.
                    // All item indexes that are larger then this index must be decremented.

                    mShifts.add(DoubleInt.encode(fromIndex, -1));

                    // Remember that item at toIndex was added.
                    // All item indexes that are larger then this index must be incremented.

                    mShifts.add(DoubleInt.encode(toIndex, 1));

                    // Rebuild key indexes if too many shifts have accumulated

                    trimIndexShifts();
                }
                notifyListenersOnItemMoved(fromIndex, toIndex);
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    private int findInsertIndex(final Item item) {
        int result;
        // Without a comparator, or on an empty array, items are appended.
        if (mItems.getSize() <= 0 || mComparator == null) {
            result = mItems.getSize();
        } else {
            result = mItems.binarySearchItemInsertionIndex(item, mComparator);
            // An exact comparator match returns its own position, so an equal item goes at the
            // position of one of its equals. Otherwise the search returns -(insertion point + 1)
            // and ~ turns it back, e.g. ~(-4) = 3.
            if (result < 0) {
                result = ~result;
            }
        }
        return result;
    }

    private void sortItems() {
        if (mComparator != null) {
            mItems.sort(mComparator);
            // Sorting changes every position, so all entries are rewritten and listeners get one
            // reorder event instead of per-item moves.
            rebuildIndexes(true);
            notifyListenersOnItemsReordered();
        }
    }

    private void trimIndexShifts() {
        // Rebuild once the log outgrows sqrt(size) * factor, which keeps each lookup near O(sqrt
        // n). Example: with 100 items and factor 1.0, the rebuild happens when the 11th shift is
        // logged.
        if (mShifts.size() > Math.sqrt(mItems.getSize()) * mKeysIndexesRebuildFactor) {
            rebuildIndexes(false);
        }
    }

    private void rebuildIndexes(final boolean rebuildAll) {
        // Disabling indexing drops both structures. Enabling goes through rebuildAll, so every
        // current key gets an entry.
        if (mIsKeyIndexingEnabled) {
            final long bounds = getRebuildIndexesBounds(rebuildAll);
            final int fromIndex = DoubleInt.decodeFirstInt(bounds);
            final int toIndex = DoubleInt.decodeSecondInt(bounds);
            // The log is cleared and entries are rewritten with -1 as their stored count, so every
            // shift logged afterwards applies to them. Entries below fromIndex are left as stored.
            mShifts.clear();
            for (int i = fromIndex; i <= toIndex; i++) {
                final Key key = mItems.getKeyAt(i);
                mIndexes.put(key, DoubleInt.encode(-1, i));
            }
        } else {
            mIndexes.clear();
            mShifts.clear();
        }
    }

    /**
     * With rebuildAll false the range starts at the smallest logged shift position, because items
     * currently below it kept their positions through every logged shift. With an empty log,
     * fromIndex stays Integer.MAX_VALUE and the rebuild loop writes nothing.
     */
    private long getRebuildIndexesBounds(final boolean rebuildAll) {
        long result;
        if (rebuildAll) {
            result = DoubleInt.encode(0, mItems.getSize() - 1);
        } else {
            int fromIndex = Integer.MAX_VALUE;
            final int toIndex = mItems.getSize() - 1;

            // Determine first item which should be rebuilt.

            for (int i = 0; i < mShifts.size(); i++) {
                final long item = mShifts.get(i);
                final int firstInt = DoubleInt.decodeFirstInt(item);
                if (firstInt < fromIndex) {
                    fromIndex = firstInt;
                }
            }

            result = DoubleInt.encode(fromIndex, toIndex);
        }
        return result;
    }

    private void notifyListenersOnItemAdded(final Item item, final int index) {
        for (final WeakReference<Listener<Item>> ref : mListeners) {
            final Listener<Item> listener = ref.get();
            if (listener != null) {
                listener.onItemAdded(item, index);
            }
        }
    }

    private void notifyListenersOnItemRemoved(final Item item, final int index) {
        for (final WeakReference<Listener<Item>> ref : mListeners) {
            final Listener<Item> listener = ref.get();
            if (listener != null) {
                listener.onItemRemoved(item, index);
            }
        }
    }

    private void notifyListenersOnItemsRemoved() {
        for (final WeakReference<Listener<Item>> ref : mListeners) {
            final Listener<Item> listener = ref.get();
            if (listener != null) {
                listener.onItemsRemoved();
            }
        }
    }

    private void notifyListenersOnItemUpdated(final Item oldItem, final Item newItem, final int index) {
        for (final WeakReference<Listener<Item>> ref : mListeners) {
            final Listener<Item> listener = ref.get();
            if (listener != null) {
                listener.onItemUpdated(oldItem, newItem, index);
            }
        }
    }

    private void notifyListenersOnItemMoved(final int fromIndex, final int toIndex) {
        for (final WeakReference<Listener<Item>> ref : mListeners) {
            final Listener<Item> listener = ref.get();
            if (listener != null) {
                listener.onItemMoved(fromIndex, toIndex);
            }
        }
    }

    private void notifyListenersOnItemsReordered() {
        for (final WeakReference<Listener<Item>> ref : mListeners) {
            final Listener<Item> listener = ref.get();
            if (listener != null) {
                listener.onItemsReordered();
            }
        }
    }

    /**
     * Parallel key and item arrays in which a key and its item always share a position. Only the
     * first mSize slots are in use.
     */
    private static class Items<Key, Item> {
        private int mCapacity = 10;
        private int mSize;
        private Object[] mKeys = new Object[mCapacity];
        private Object[] mItems = new Object[mCapacity];

        public Items() {
        }

        public int getSize() {
            return mSize;
        }

        @SuppressWarnings("unchecked")
        public Key getKeyAt(final int index) {
            return (Key) mKeys[index];
        }

        @SuppressWarnings("unchecked")
        public Item getItemAt(final int index) {
            return (Item) mItems[index];
        }

        public int findIndexByKey(final Key key) {
            int result = -1;
            for (int i = 0; i < mSize; i++) {
                if (CommonUtils.equals(key, mKeys[i])) {
                    result = i;
                    break;
                }
            }
            return result;
        }

        public int findIndexByItem(final Item item) {
            int result = -1;
            for (int i = 0; i < mSize; i++) {
                if (CommonUtils.equals(item, mItems[i])) {
                    result = i;
                    break;
                }
            }
            return result;
        }

        public void add(final int index, final Key key, final Item item) {
            // Inserting shifts everything from index to the end up by one. index may equal mSize
            // to append.
            ensureCapacity(mSize + 1);
            System.arraycopy(mKeys, index, mKeys, index + 1, mSize - index);
            System.arraycopy(mItems, index, mItems, index + 1, mSize - index);
            mKeys[index] = key;
            mItems[index] = item;
            mSize++;
        }

        public void set(final int index, final Key key, final Item item) {
            mKeys[index] = key;
            mItems[index] = item;
        }

        @SuppressWarnings("unchecked")
        public void move(final int fromIndex, final int toIndex) {
            if (fromIndex != toIndex) {
                final Key key = (Key) mKeys[fromIndex];
                final Item item = (Item) mItems[fromIndex];
                // Moving forward shifts the items from fromIndex + 1 to toIndex down by one.
                // Moving backward shifts those from toIndex to fromIndex - 1 up by one. Adjacent
                // positions need a single slot copy.
                if (toIndex - fromIndex > 1) {
                    final int length = toIndex - fromIndex;
                    System.arraycopy(mKeys, fromIndex + 1, mKeys, fromIndex, length);
                    System.arraycopy(mItems, fromIndex + 1, mItems, fromIndex, length);
                } else if (fromIndex - toIndex > 1) {
                    final int length = fromIndex - toIndex;
                    System.arraycopy(mKeys, toIndex, mKeys, toIndex + 1, length);
                    System.arraycopy(mItems, toIndex, mItems, toIndex + 1, length);
                } else {
                    mKeys[fromIndex] = mKeys[toIndex];
                    mItems[fromIndex] = mItems[toIndex];
                }
                mKeys[toIndex] = key;
                mItems[toIndex] = item;
            }
        }

        public void remove(final int index) {
            final int count = mSize - index - 1;
            if (count > 0) {
                System.arraycopy(mKeys, index + 1, mKeys, index, count);
                System.arraycopy(mItems, index + 1, mItems, index, count);
            }
            mSize--;
            // The vacated slot is nulled so the array keeps no reference to the removed key or
            // item.
            mKeys[mSize] = null;
            mItems[mSize] = null;
        }

        public void clear() {
            mSize = 0;
            // Clears the whole backing arrays, not only the first mSize slots.
            for (int i = 0; i < mItems.length; i++) {
                mKeys[i] = null;
                mItems[i] = null;
            }
        }

        public void sort(final Comparator<Item> comparator) {
            sort(0, mSize - 1, comparator);
        }

        @SuppressWarnings("unchecked")
        private void sort(final int lo0, final int hi0, final Comparator<Item> c) {
            int lo = lo0;
            int hi = hi0;
            if (hi <= lo) {
                return;
            }
            Item t = (Item) mItems[(lo + hi) / 2];
            while (lo <= hi) {
                while (lo <= hi && c.compare((Item) mItems[lo], t) < 0) {
                    lo++;
                }
                while (hi >= lo && c.compare((Item) mItems[hi], t) > 0) {
                    hi--;
                }
                if (lo <= hi) {
                    if (lo != hi) {
                        final Key tk = (Key) mKeys[lo];
                        final Item titm = (Item) mItems[lo];
                        mKeys[lo] = mKeys[hi];
                        mItems[lo] = mItems[hi];
                        mKeys[hi] = tk;
                        mItems[hi] = titm;
                    }
                    lo++;
                    hi--;
                }
            }
            if (lo0 < hi) {
                sort(lo0, hi, c);
            }
            if (lo < hi0) {
                sort(lo, hi0, c);
            }
        }

        @SuppressWarnings("unchecked")
        public int binarySearchItemInsertionIndex(final Item item, final Comparator<Item> c) {
            // -(0 + 1) encodes insertion point 0, which is returned as-is when the array is empty
            // and the loop never runs.
            int result = -(0 + 1);
            int lo = 0;
            int hi = mSize - 1;

            while (lo >= 0 && hi < mSize && lo <= hi) {
                final int mi = (lo + hi) >>> 1; // find middle index, ">>>" - divide by 2
                final Item midItm = (Item) mItems[mi];
                final int testRes = c.compare(midItm, item);
                if (testRes < 0) {
                    lo = mi + 1;
                } else if (testRes > 0) {
                    hi = mi - 1;
                } else {
                    result = mi;
                    break;
                }
                // The search ended without a match. lo is where the item keeps the order, encoded
                // negative to tell it apart from a found index.
                if (lo >= 0 && hi < mSize && lo > hi) {

                    // Set "lo" index.
                    // "lo" index is index of first element to split into left and right lists.

                    result = -(lo + 1);
                    break;
                }
            }

            return result;
        }

        private void ensureCapacity(final int capacity) {
            if (capacity > mCapacity) {
                // Grows by half plus one: 10, 16, 25, 38.
                int newCapacity = mCapacity + (mCapacity / 2) + 1;
                if (newCapacity < capacity) {
                    newCapacity = capacity;
                }

                mCapacity = newCapacity;
                mKeys = Arrays.copyOf(mKeys, mCapacity);
                mItems = Arrays.copyOf(mItems, mCapacity);
            }
        }

        public List<Item> toList(final Class<? extends Item[]> itemArrayClass) {
            // The list is fixed-size and backed by a fresh copy, so changes to it never reach this
            // collection.
            return Arrays.asList(toArray(itemArrayClass));
        }

        public Item[] toArray(final Class<? extends Item[]> itemArrayClass) {
            // Throws ArrayStoreException if a stored item is not an instance of the array's
            // component type.
            return Arrays.copyOf(mItems, mSize, itemArrayClass);
        }
    }

    public interface Listener<Item> {
        void onItemAdded(final Item item, final int index);

        void onItemRemoved(final Item item, final int index);

        void onItemsRemoved();

        void onItemUpdated(final Item oldItem, final Item newItem, final int index);

        void onItemMoved(final int oldIndex, final int newIndex);

        void onItemsReordered();
    }

    public static abstract class ListenerImpl<Item> implements Listener<Item> {

        @Override
        public void onItemAdded(final Item item, int index) {
        }

        @Override
        public void onItemRemoved(final Item item, final int index) {
        }

        @Override
        public void onItemsRemoved() {
        }

        @Override
        public void onItemUpdated(final Item oldItem, final Item newItem, int index) {
        }

        @Override
        public void onItemMoved(final int oldIndex, final int newIndex) {
        }

        @Override
        public void onItemsReordered() {
        }
    }
}
