package com.telvovia.commonlib.utils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Maps long keys to objects. Keys are kept sorted in a plain array and found by binary search, so
 * index-based access walks the values in ascending key order. Serializable when its values are.
 */
public class SparseArrayWithLongKey<E> implements Serializable {

    private static final long serialVersionUID = 3402856180427365146L;

    private long[] mKeys;
    private Object[] mValues;
    private int mSize;

    public SparseArrayWithLongKey() {
        // The first 10 entries need no reallocation.
        mKeys = new long[10];
        mValues = new Object[10];
        mSize = 0;
    }

    /**
     * Returns the value for the key, or null when the key is absent.
     */
    @SuppressWarnings("unchecked")
    public E get(final long key) {
        final int index = Arrays.binarySearch(mKeys, 0, mSize, key);
        return (index >= 0) ? (E) mValues[index] : null;
    }

    /**
     * Replaces the value of an existing key, or inserts the key at its sorted position.
     */
    public void put(final long key, final E value) {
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
     * Removes the entry at the index, shifting the later entries down by one.
     */
    public void removeAt(final int index) {
        System.arraycopy(mKeys, index + 1, mKeys, index, mSize - index - 1);
        System.arraycopy(mValues, index + 1, mValues, index, mSize - index - 1);
        mSize--;
        // Drops the reference left in the freed slot.
        mValues[mSize] = null;
    }

    public int size() {
        return mSize;
    }

    @SuppressWarnings("unchecked")
    public E valueAt(final int index) {
        return (E) mValues[index];
    }

    /**
     * Returns the index of the key, or a negative number when it is absent.
     */
    public int indexOfKey(final long key) {
        return Arrays.binarySearch(mKeys, 0, mSize, key);
    }

    public void clear() {
        Arrays.fill(mValues, 0, mSize, null);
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
