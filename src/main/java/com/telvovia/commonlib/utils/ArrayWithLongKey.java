/*
 * Keeps items in an array keyed by long values, ordered by an optional comparator or else by
 * insertion order, and reports each add, update, remove, move and reorder to weakly held
 * listeners. Items holds keys and items in parallel arrays; the outer class picks a position,
 * edits Items, then notifies. With key indexing on, mIndexes maps each key to a stored position
 * and mShifts logs later inserts (+1), removals (-1) and moves, which findIndexByKey replays to
 * correct stale positions. When the log outgrows the square root of the size times the rebuild
 * factor, stored positions are rewritten and the log emptied.
 */
package com.telvovia.commonlib.utils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ArrayWithLongKey<Item>
{
    /**
     * Multiplier on the square root of the size giving how many log entries may pile up before
     * trimIndexShifts rebuilds; with 1 and 100 items the 11th entry triggers a rebuild.
     */
    public static final float DEFAULT_KEY_INDEXES_REBUILD_FACTOR = 1f;

    /**
     * Default handed to mIndexes.get, so a key with no entry yields this pair and findIndexByKey
     * reports -1.
     */
    private static final long INVALID_COMPOUND_INDEX = DoubleInt.encode(Integer.MAX_VALUE, Integer.MAX_VALUE);

    /**
     * Listeners are held through WeakReference, so a caller must keep its own reference or the
     * listener may be collected and then skipped.
     */
    @SuppressWarnings("unchecked")
    private final Listeners<WeakReference<Listener<Item>>> mListeners = new Listeners();

    private final Items<Item> mItems = new Items<Item>();
    /**
     * Per key, a DoubleInt pair of (length of mShifts when the position was stored, position); -1
     * as the first value marks a position written by a rebuild, to which every later log entry
     * applies.
     */
    private final SparseLongArrayWithLongKey mIndexes = new SparseLongArrayWithLongKey();
    /**
     * DoubleInt pairs of (position, delta) in the order the changes happened; an index into this
     * list is what mIndexes stores as the first value.
     */
    private final LongArrayList mShifts = new LongArrayList();

    private Comparator<Item> mComparator = null;
    private boolean mIsKeyIndexingEnabled = false;
    private float mKeysIndexesRebuildFactor = DEFAULT_KEY_INDEXES_REBUILD_FACTOR;

    public ArrayWithLongKey(final Comparator<Item> comparator, final boolean isKeyIndexingEnabled, float rebuildFactor)
    {
        mComparator = comparator;
        mIsKeyIndexingEnabled = isKeyIndexingEnabled;
        mKeysIndexesRebuildFactor = rebuildFactor;
    }

    public ArrayWithLongKey()
    {
        this(null, false);
    }

    public ArrayWithLongKey(final Comparator<Item> comparator, final boolean isKeyIndexingEnabled)
    {
        this(comparator, isKeyIndexingEnabled, DEFAULT_KEY_INDEXES_REBUILD_FACTOR);
    }

    public void addListener(final Listener<Item> listener)
    {
        Listeners.addWeakListener(listener, mListeners);
    }

    @SuppressWarnings("unused")
    public void removeListener(final Listener<Item> listener)
    {
        Listeners.removeWeakListener(listener, mListeners);
    }

    @SuppressWarnings("unused")
    public Comparator<Item> getComparator()
    {
        return mComparator;
    }

    @SuppressWarnings("unused")
    public void setComparator(final Comparator<Item> comparator)
    {
        // Only a different comparator instance triggers a resort; setting null keeps the current
        // order, since sortItems does nothing without a comparator.
        if (mComparator != comparator)
        {
            mComparator = comparator;
            sortItems();
        }
    }

    @SuppressWarnings("unused")
    public boolean isIsKeyIndexingEnabled()
    {
        return mIsKeyIndexingEnabled;
    }

    @SuppressWarnings("unused")
    public void setIsKeyIndexingEnabled(final boolean enabled)
    {
        // Enabling indexes every current key from scratch; disabling drops the map and the log, so
        // lookups fall back to a linear scan.
        if (mIsKeyIndexingEnabled != enabled)
        {
            mIsKeyIndexingEnabled = enabled;
            rebuildIndexes(true);
        }
    }

    @SuppressWarnings("unused")
    public float getKeysIndexesRebuildFactor()
    {
        return mKeysIndexesRebuildFactor;
    }

    @SuppressWarnings("unused")
    public void setKeysIndexesRebuildFactor(final int factor)
    {
        // A new factor can put the cap below the current log length, so the trim check runs at
        // once.
        if (!CommonUtils.floatEquals(mKeysIndexesRebuildFactor, factor, Float.NaN))
        {
            mKeysIndexesRebuildFactor = factor;
            trimIndexShifts();
        }
    }

    public int getSize()
    {
        return mItems.getSize();
    }

    public long getKeyAt(int index)
    {
        return mItems.getKeyAt(index);
    }

    public Item getItemAt(int index)
    {
        return mItems.getItemAt(index);
    }

    /**
     * Null when the key is absent; a stored null cannot be returned since put rejects null items.
     */
    public Item findItemByKey(long key)
    {
        final int i = findIndexByKey(key);
        return (i >= 0 ? mItems.getItemAt(i) : null);
    }

    /**
     * With indexing on, the stored position is corrected by each log entry added after it was
     * stored whose position is at or below the running index. Example: a key stored at 5 with
     * first value 0 and log [(5,+1), (2,+1), (7,-1)]: entry 0 is its own insert and is skipped,
     * entry 1 raises it to 6, and 6 is below 7 so it stays 6.
     */
    public int findIndexByKey(long key)
    {
        int index = -1;
        if (mIsKeyIndexingEnabled)
        {
            final long compoundIndex = mIndexes.get(key, INVALID_COMPOUND_INDEX);
            if (compoundIndex != INVALID_COMPOUND_INDEX)
            {
                final int shiftIndex = DoubleInt.decodeFirstInt(compoundIndex);
                index = DoubleInt.decodeSecondInt(compoundIndex);

                // Apply shifts recorded after this key's index was stored.
                for (int i=0; i < mShifts.size(); ++i)
                {
                    final long shift = mShifts.get(i);
                    final int shiftPos = DoubleInt.decodeFirstInt(shift);
                    final int shiftVal = DoubleInt.decodeSecondInt(shift);

                    if (index >= shiftPos && shiftIndex < i)
                    {
                        index = index + shiftVal;
                    }
                }
            }
        }
        else
        {
            index = mItems.findIndexByKey(key);
        }

        return index;
    }

    public int findIndexByItem(Item item)
    {
        // A null item gives -1 without searching.
        return (item != null ? mItems.findIndexByItem(item) : -1);
    }

    /*
    Note: this is a slow operation. Its complexity significantly depends on
     whether indexing is enabled or disabled.
     */
    public void put(long key, Item item)
    {
        // A null item goes through Assert, which throws when assertions are enabled and otherwise
        // logs and returns, storing nothing. An existing key has its item replaced in place and is
        // then moved if the comparator now orders it elsewhere; a new key is inserted at its
        // sorted slot, or appended without a comparator.
        if (item != null)
        {
            int index = findIndexByKey(key);
            if (index >= 0)
            {
                // Update.

                int i = index;
                Item currItem = mItems.getItemAt(index);
                // Without a comparator, or when old and new items compare equal, the slot is kept.
                // Example: items A,B,C,D with B replaced by one ordering between C and D: the
                // search returns 3, which becomes 2, and the item moves from 1 to 2.
                if (mComparator != null && mComparator.compare(currItem, item) != 0)
                {
                    i = findInsertIndex(item);
                    // findInsertIndex searched an array that still holds the old item at index. A
                    // result past index counts that old slot, so the target is one lower; index + 1
                    // therefore means the item stays put.
                    if (i > index)
                    {
                        i = i - 1;
                    }
                }

                // The key is the one already found, so mIndexes needs no change for the update
                // itself; listeners see the update at the old index before any move.
                mItems.set(index, key, item);
                notifyListenersOnItemUpdated(currItem, item, index);

                // The clamp keeps the target inside moveItem's bounds check; when the target
                // equals index, moveItem does nothing and sends no move event.
                moveItem(index, i < mItems.getSize() ? i : mItems.getSize() - 1);
            }
            else
            {
                // Insert.

                int i = findInsertIndex(item);
                // Items.add shifts later entries one slot right, so every position at or after i
                // grows by one.
                mItems.add(i, key, item);

                if (mIsKeyIndexingEnabled)
                {
                    // The new key's first value is the log length before its own +1 entry, so
                    // findIndexByKey does not apply that entry to it.
                    mIndexes.put(key, DoubleInt.encode(mShifts.size(), i));
                    mShifts.add(DoubleInt.encode(i, 1));
                    trimIndexShifts();
                }

                notifyListenersOnItemAdded(item, i);
            }
        }
        else
        {
            Assert.ASSERT();
        }
    }

    /*
    Note: this is a slow operation. Its complexity significantly depends on
     whether indexing is enabled or disabled.
     */
    public Item removeAt(int index)
    {
        // An out-of-range index goes through Assert and returns null with nothing changed.
        Item item = null;
        if (Assert.ASSERT(index >= 0 && index < mItems.getSize()))
        {
            long key = mItems.getKeyAt(index);
            item = mItems.getItemAt(index);
            mItems.remove(index);

            if (mIsKeyIndexingEnabled)
            {
                // The removed key leaves the map, and the -1 entry pulls every key after it back
                // one slot.
                mIndexes.delete(key);
                mShifts.add(DoubleInt.encode(index, -1));
                trimIndexShifts();
            }

            notifyListenersOnItemRemoved(item, index);
        }
        return item;
    }

    public Item removeByKey(long key)
    {
        final int index = findIndexByKey(key);
        // A missing key gives null without any assertion.
        return (index >= 0 ? removeAt(index) : null);
    }

    public Item removeByItem(Item item)
    {
        final int index = findIndexByItem(item);
        return (index >= 0 ? removeAt(index) : null);
    }

    public void clear()
    {
        // An empty array sends no event; a non-empty one gets a single onItemsRemoved, not one
        // call per item.
        if (mItems.getSize() > 0)
        {
            mItems.clear();
            mIndexes.clear();
            mShifts.clear();
            notifyListenersOnItemsRemoved();
        }
    }

    /**
     * itemsArrayClass sets the runtime array type of the copy; Arrays.asList makes the list
     * fixed-size and backed by that copy, so edits never reach this array.
     */
    public List<Item> toList(Class<? extends Item[]> itemsArrayClass)
    {
        return mItems.toList(itemsArrayClass);
    }

    public Item[] toArray(Class<? extends Item[]> itemsArrayClass)
    {
        return mItems.toArray(itemsArrayClass);
    }

    private boolean moveItem(int from, int to)
    {
        // Returns false, with no event, when from equals to or either index is out of range (the
        // latter also through Assert). With indexing, the moved key's first value skips the two
        // entries added next: -1 at from closes its old slot and +1 at to opens the new one for
        // every other key.
        boolean result = true;

        if (Assert.ASSERT(from >= 0 && from < mItems.getSize() && to >= 0 && to < mItems.getSize()) &&
                from != to)
        {
            long key = mItems.getKeyAt(from);
            mItems.move(from, to);

            if (mIsKeyIndexingEnabled)
            {
                mIndexes.put(key, DoubleInt.encode(mShifts.size() + 1, to));
                mShifts.add(DoubleInt.encode(from, -1));
                mShifts.add(DoubleInt.encode(to, 1));
                trimIndexShifts();
            }

            notifyListenersOnItemMoved(from, to);
            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    private int findInsertIndex(Item item)
    {
        int insertIndex = 0;
        // Appends (returns the size) when empty or unsorted. Otherwise the search gives a matching
        // slot or -(lo+1), and ~(-(lo+1)) is lo. Example: sorted 1,3,5 and item 4: lo ends at 2,
        // the search returns -3, ~(-3) is 2, so 4 goes before 5.
        if (mItems.getSize() <= 0 || mComparator == null)
        {
            insertIndex = mItems.getSize();
        }
        else
        {
            final int index = mItems.binarySearchItemInsertionIndex(item, mComparator);
            insertIndex = index < 0 ? ~index : index;
        }
        return insertIndex;
    }

    private void sortItems()
    {
        // The sort moves keys along with items, so every stored position is stale and the index is
        // rebuilt in full before listeners hear of the reorder.
        if (mComparator != null)
        {
            mItems.sort(mComparator);
            rebuildIndexes(true);
            notifyListenersOnItemsReordered();
        }
    }

    private void trimIndexShifts()
    {
        final int numShifts = mShifts.size();
        // Example: 100 items and factor 1 give a cap of 10; keeping the log near the square root
        // of the size bounds how many entries each lookup replays.
        final double cap = Math.sqrt(mItems.getSize()) * mKeysIndexesRebuildFactor;
        if (numShifts > cap)
        {
            rebuildIndexes(false);
        }
    }

    private void rebuildIndexes(final boolean force)
    {
        // A forced rebuild rewrites every position; otherwise only positions from the lowest
        // logged position to the end are rewritten and entries below it are left as stored. Each
        // rewritten pair gets -1 as its first value and the log restarts empty.
        if (mIsKeyIndexingEnabled)
        {
            final long bounds = getRebuildIndexesBounds(force);
            final int fromIndex = DoubleInt.decodeFirstInt(bounds);
            final int toIndex = DoubleInt.decodeSecondInt(bounds);

            mShifts.clear();
            // With an empty array toIndex is -1 and the loop does not run.
            for (int i = fromIndex; i <= toIndex; ++i)
            {
                mIndexes.put(mItems.getKeyAt(i), DoubleInt.encode(-1, i));
            }
        }
        else
        {
            // Indexing off keeps no map or log, so any leftover state is dropped.
            mIndexes.clear();
            mShifts.clear();
        }
    }

    private long getRebuildIndexesBounds(final boolean force)
    {
        // Returns a DoubleInt pair (from, to). Example: logged positions 7, 3 and 9 over 20 items
        // give (3, 19).
        final long bounds;
        if (force)
        {
            bounds = DoubleInt.encode(0, mItems.getSize() - 1);
        }
        else
        {
            int fromIndex = Integer.MAX_VALUE;
            int toIndex = mItems.getSize() - 1;

            for (int i = 0; i < mShifts.size(); ++i)
            {
                final long shift = mShifts.get(i);
                int posIndex = DoubleInt.decodeFirstInt(shift);
                if (posIndex < fromIndex)
                {
                    fromIndex = posIndex;
                }
            }

            bounds = DoubleInt.encode(fromIndex, toIndex);
        }
        return bounds;
    }

    private void notifyListenersOnItemAdded(Item item, int index)
    {
        for (final WeakReference<ArrayWithLongKey.Listener<Item>> listenerRef : mListeners)
        {
            // A collected listener leaves a null here and is skipped, as in every notifier below.
            final Listener<Item> listener = listenerRef.get();
            if (listener != null)
            {
                listener.onItemAdded(item, index);
            }
        }
    }

    private void notifyListenersOnItemRemoved(Item item, int index)
    {
        for (final WeakReference<ArrayWithLongKey.Listener<Item>> listenerRef : mListeners)
        {
            final Listener<Item> listener = listenerRef.get();
            if (listener != null)
            {
                listener.onItemRemoved(item, index);
            }
        }
    }

    private void notifyListenersOnItemsRemoved()
    {
        for (final WeakReference<ArrayWithLongKey.Listener<Item>> listenerRef : mListeners)
        {
            final Listener<Item> listener = listenerRef.get();
            if (listener != null)
            {
                listener.onItemsRemoved();
            }
        }
    }

    private void notifyListenersOnItemUpdated(Item itemBeforeUpdate, Item itemAfterUpdate, int index)
    {
        for (final WeakReference<ArrayWithLongKey.Listener<Item>> listenerRef : mListeners)
        {
            final Listener<Item> listener = listenerRef.get();
            if (listener != null)
            {
                listener.onItemUpdated(itemBeforeUpdate, itemAfterUpdate, index);
            }
        }
    }

    private void notifyListenersOnItemMoved(int fromIndex, int toIndex)
    {
        for (final WeakReference<ArrayWithLongKey.Listener<Item>> listenerRef : mListeners)
        {
            final ArrayWithLongKey.Listener<Item> listener = listenerRef.get();
            if (listener != null)
            {
                listener.onItemMoved(fromIndex, toIndex);
            }
        }
    }

    private void notifyListenersOnItemsReordered()
    {
        for (final WeakReference<ArrayWithLongKey.Listener<Item>> listenerRef : mListeners)
        {
            final ArrayWithLongKey.Listener<Item> listener = listenerRef.get();
            if (listener != null)
            {
                listener.onItemsReordered();
            }
        }
    }

    /**
     * Parallel arrays so each index holds one key and its item; both arrays share the length
     * mCapacity, and remove and clear reset vacated slots to 0 and null.
     */
    private static class Items<Item>
    {
        private int mSize;
        private int mCapacity = 10;

        private long[] mKeys = new long[mCapacity];

        @SuppressWarnings("unchecked")
        private Item[] mItems = (Item[]) new Object[mCapacity];

        public Items()
        {
        }

        public int getSize()
        {
            return mSize;
        }

        public long getKeyAt(int index)
        {
            return mKeys[index];
        }

        public Item getItemAt(int index)
        {
            return mItems[index];
        }

        /**
         * First slot holding the key, or -1; uniqueness of keys is not checked here.
         */
        public int findIndexByKey(long key)
        {
            int index = -1;

            for (int i = 0; i < mSize; ++i)
            {
                if (key == mKeys[i])
                {
                    index = i;
                    break;
                }
            }

            return index;
        }

        public int findIndexByItem(Item item)
        {
            int index = -1;

            for (int i = 0; i < mSize; ++i)
            {
                if (CommonUtils.equals(item, mItems[i]))
                {
                    index = i;
                    break;
                }
            }

            return index;
        }

        /**
         * index may equal mSize to append; the copies move the mSize - index entries at and after
         * it one slot right.
         */
        public void add(int index, long key, Item item)
        {
            ensureCapacity(mSize + 1);

            System.arraycopy(mKeys, index, mKeys, index + 1, mSize - index);
            System.arraycopy(mItems, index, mItems, index + 1, mSize - index);

            mKeys[index] = key;
            mItems[index] = item;

            ++mSize;
        }

        public void set(int index, long key, Item item)
        {
            mKeys[index] = key;
            mItems[index] = item;
        }

        public void move(int from, int to)
        {
            // Example from 2 to 5: entries 3..5 move down to 2..4 and the saved pair lands at 5;
            // from 5 to 2 moves 2..4 up to 3..5. Neighbouring slots are a plain swap.
            if (from != to)
            {
                final long key = mKeys[from];
                final Item item = mItems[from];

                if (to - from > 1)
                {
                    final int count = to - from;
                    System.arraycopy(mKeys, from + 1, mKeys, from, count);
                    System.arraycopy(mItems, from + 1, mItems, from, count);
                }
                else if (from - to > 1)
                {
                    final int count = from - to;
                    System.arraycopy(mKeys, to, mKeys, to + 1, count);
                    System.arraycopy(mItems, to, mItems, to + 1, count);
                }
                else
                {
                    mKeys[from] = mKeys[to];
                    mItems[from] = mItems[to];
                }

                mKeys[to] = key;
                mItems[to] = item;
            }
        }

        public void remove(int index)
        {
            final int numMoved = mSize - index - 1;
            if (numMoved > 0)
            {
                System.arraycopy(mKeys, index + 1, mKeys, index, numMoved);
                System.arraycopy(mItems, index + 1, mItems, index, numMoved);
            }

            --mSize;

            // The vacated last slot is cleared so the array keeps no reference to the removed
            // item.
            mKeys[mSize] = 0;
            mItems[mSize] = null;
        }

        public void clear()
        {
            // Capacity is kept; every slot up to the array length is cleared.
            mSize = 0;

            for (int i=0; i<mItems.length; ++i)
            {
                mKeys[i] = 0;
                mItems[i] = null;
            }
        }

        public void sort(final Comparator<Item> comparator)
        {
            sort(0, mSize - 1, comparator);
        }

        private void sort(int left, int right, final Comparator<Item> comparator)
        {
            // In-place quicksort around the middle item that swaps keys along with items; it is
            // not stable, so equal items may change order.
            if (right > left)
            {
                int i = left;
                int j = right;
                final Item pivotItem = mItems[(i + j) / 2];
                while (true)
                {
                    // Skip lesser items on the left.
                    while (i <= j && comparator.compare(mItems[i], pivotItem) < 0)
                    {
                        ++i;
                    }

                    // Skip bigger values on the right.
                    while (j >= i && comparator.compare(mItems[j], pivotItem) > 0)
                    {
                        --j;
                    }

                    if (i <= j)
                    {
                        // Swap left and right items.
                        if (i != j)
                        {
                            final long key = mKeys[i];
                            final Item item = mItems[i];

                            mKeys[i] = mKeys[j];
                            mItems[i] = mItems[j];

                            mKeys[j] = key;
                            mItems[j] = item;
                        }

                        ++i;
                        --j;
                    }

                    if (i > j)
                    {
                        if (left < j)
                        {
                            sort(left, j, comparator);
                        }
                        if (i < right)
                        {
                            sort(i, right, comparator);
                        }
                        break;
                    }
                }
            }
        }

        public int binarySearchItemInsertionIndex(Item item, final Comparator<Item> comparator)
        {
            // Returns the slot of an item comparing equal, or -(lo+1) with lo the first slot
            // ordering after the item; the array must already be sorted by the same comparator.
            int result = -1;
            int lo = 0;
            int hi = mSize - 1;

            while (lo >= 0 && hi < mSize && lo <= hi)
            {
                int mid = (lo + hi) >>> 1;
                Item midVal = mItems[mid];
                int cmp = comparator.compare(midVal, item);

                if (cmp < 0)
                {
                    lo = mid + 1;
                }
                else if (cmp > 0)
                {
                    hi = mid - 1;
                }
                else
                {
                    result = mid; // key found
                    break;
                }
            }
            return (result >= 0 ? result : -(lo + 1));
        }

        private void ensureCapacity(int capacity)
        {
            if (capacity > mCapacity)
            {
                // Grows by half plus one, or to the requested size if larger: 10 becomes 16.
                mCapacity = Math.max(mCapacity + (mCapacity / 2) + 1, capacity);
                mKeys = Arrays.copyOf(mKeys, mCapacity);
                mItems = Arrays.copyOf(mItems, mCapacity);
            }
        }

        public List<Item> toList(Class<? extends Item[]> itemsArrayClass)
        {
            return Arrays.asList(toArray(itemsArrayClass));
        }

        @SuppressWarnings("unchecked")
        public Item[] toArray(Class<? extends Item[]> itemsArrayClass)
        {
            // Copies only the first mSize slots; an itemsArrayClass whose component type can't
            // hold the items makes Arrays.copyOf throw ArrayStoreException.
            return (Item[]) Arrays.copyOf(mItems, mSize, itemsArrayClass);
        }
    }

    /**
     * Indexes passed are positions right after each change; onItemsRemoved reports a clear and
     * onItemsReordered a full sort.
     */
    public interface Listener<Item>
    {
        void onItemAdded(Item item, int index);
        @SuppressWarnings("unused")
        void onItemUpdated(Item itemBeforeUpdate, Item itemAfterUpdate, int index);
        void onItemRemoved(Item item, int index);
        void onItemsRemoved();
        void onItemMoved(int fromIndex, int toIndex);
        void onItemsReordered();
    }

    /**
     * No-op base so a subclass overrides only the callbacks it needs.
     */
    @SuppressWarnings("unused")
    public static abstract class ListenerImpl<Item> implements Listener<Item>
    {
        @Override
        public void onItemAdded(Item item, int index)
        {
        }

        @Override
        public void onItemUpdated(Item itemBeforeUpdate, Item itemAfterUpdate, int index)
        {
        }

        @Override
        public void onItemRemoved(Item item, int index)
        {
        }

        @Override
        public void onItemsRemoved()
        {
        }

        @Override
        public void onItemMoved(int fromIndex, int toIndex)
        {
        }

        @Override
        public void onItemsReordered()
        {
        }
    }
}
