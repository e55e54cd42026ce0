package com.telvovia.commonlib.utils;

import java.util.Arrays;

/**
 * Maps long keys to long values without boxing. Keys are kept sorted in a plain array and found
 * by binary search.
 */
public class SparseLongArrayWithLongKey {

    private long[] mKeys;
    private long[] mValues;
    private int mSize;

    public SparseLongArrayWithLongKey() {
        // The first 10 entries need no reallocation.
        mKeys = new long[10];
        mValues = new long[10];
        mSize = 0;
    }

    /**
     * Returns the value for the key, or valueIfKeyNotFound when the key is absent.
     */
    public long get(final long key, final long valueIfKeyNotFound) {
        final int index = Arrays.binarySearch(mKeys, 0, mSize, key);
        return (index >= 0) ? mValues[index] : valueIfKeyNotFound;
    }

    /**
     * Replaces the value of an existing key, or inserts the key at its sorted position.
     */
    public void put(final long key, final long value) {
        int index = Arrays.binarySearch(mKeys, 0, mSize, key);
        if (index >= 0) {
            mValues[index] = value;
        } else {
            index = ~index;
            ensureCapacity(mSize + 1);
            System.arraycopy(mKeys, index, mKeys, index + 1, mSize - index);
            System.arraycopy(mValues, index, mValues, index + 1, mSize - index);
            mKeys[index] = key;
            mValues[index] = value;
            mSize++;
        }
    }

    /**
     * Removes the key and its value. An absent key is ignored.
     */
    public void delete(final long key) {
        final int index = Arrays.binarySearch(mKeys, 0, mSize, key);
        if (index >= 0) {
            System.arraycopy(mKeys, index + 1, mKeys, index, mSize - index - 1);
            System.arraycopy(mValues, index + 1, mValues, index, mSize - index - 1);
            mSize--;
        }
    }

    public void clear() {
        mSize = 0;
    }

    private void ensureCapacity(final int minCapacity) {
        final int oldCapacity = mKeys.length;
        if (minCapacity > oldCapacity) {
            int newCapacity = ((oldCapacity * 3) / 2) + 1;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            mKeys = Arrays.copyOf(mKeys, newCapacity);
            mValues = Arrays.copyOf(mValues, newCapacity);
        }
    }
}
