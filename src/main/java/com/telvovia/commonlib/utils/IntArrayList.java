/*
 * Growable list of primitive ints backed by an array, where mSize counts the used front part of
 * mData and the rest is spare capacity. Every insert goes through ensureCapacity, which grows by
 * half plus one; removals shift later elements left; trimToSize, clone and toArray copy only the
 * used part.
 */
package com.telvovia.commonlib.utils;

import java.io.Serializable;
import java.util.Arrays;

public class IntArrayList implements Serializable {
    private static final long serialVersionUID = 3349539139092723469L;

    private int mData[];
    private int mSize;

    public IntArrayList() {
        this(10);
    }

    public IntArrayList(final int initialCapacity) {
        super();
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
        }
        this.mData = new int[initialCapacity];
    }

    public void trimToSize() {
        final int oldCapacity = mData.length;
        if (mSize < oldCapacity) {
            mData = Arrays.copyOf(mData, mSize);
        }
    }

    public void ensureCapacity(final int minCapacity) {
        final int oldCapacity = mData.length;
        if (minCapacity > oldCapacity) {
            // Example: capacity 10 grows to 16 and capacity 0 grows to 1; a larger minCapacity
            // wins over that.
            int newCapacity = ((oldCapacity * 3) / 2) + 1;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            mData = Arrays.copyOf(mData, newCapacity);
        }
    }

    public int size() {
        return mSize;
    }

    public boolean isEmpty() {
        return mSize == 0;
    }

    public boolean contains(final int value) {
        return indexOf(value) >= 0;
    }

    public int indexOf(final int value) {
        int result = -1;
        for (int i = 0; i < mSize; ++i) {
            if (mData[i] == value) {
                result = i;
                break;
            }
        }
        return result;
    }

    public int lastIndexOf(final int value) {
        int result = -1;
        for (int i = mSize - 1; i >= 0; --i) {
            if (mData[i] == value) {
                result = i;
                break;
            }
        }
        return result;
    }

    @Override
    public Object clone() {
        final IntArrayList result = new IntArrayList();
        // The copy's capacity equals its size, so a clone of an empty list starts at capacity 0
        // and grows on its first add.
        result.mData = Arrays.copyOf(mData, mSize);
        result.mSize = mSize;
        return result;
    }

    public int[] toArray() {
        return Arrays.copyOf(mData, mSize);
    }

    public int get(final int index) {
        return mData[index];
    }

    public int set(final int index, final int value) {
        final int oldValue = mData[index];
        mData[index] = value;
        return oldValue;
    }

    public void add(final int value) {
        ensureCapacity(mSize + 1);
        mData[mSize++] = value;
    }

    public void add(final int index, final int value) {
        ensureCapacity(mSize + 1);
        // Shifts mData[index..mSize) one slot right to open the gap; index equal to size appends.
        System.arraycopy(mData, index, mData, index + 1, mSize - index);
        mData[index] = value;
        ++mSize;
    }

    public int remove(final int index) {
        final int oldValue = mData[index];
        final int numMoved = mSize - index - 1;
        if (numMoved > 0) {
            System.arraycopy(mData, index + 1, mData, index, numMoved);
        }
        --mSize;
        return oldValue;
    }

    public boolean removeValue(final int value) {
        boolean removed = false;
        // Scans from the end so removing at i leaves the unchecked indices below i in place; every
        // occurrence is removed.
        for (int i = mSize - 1; i >= 0; --i) {
            if (mData[i] == value) {
                removed = true;
                remove(i);
            }
        }
        return removed;
    }

    public void clear() {
        // Only resets the count; old values stay in the array and capacity is kept.
        mSize = 0;
    }

    public int binarySearch(final int value) {
        // The list must be sorted ascending for a meaningful result; a hit gives its index, a miss
        // gives -(insertion point) - 1, and an empty list gives -1.
        return mSize > 0 ? Arrays.binarySearch(mData, 0, mSize, value) : -1;
    }
}
