package com.telvovia.commonlib.utils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * LongArrayList class which implements long array buffer approach (extended version of
 * Arraylist<Long>) It uses basic long values in order to avoid boxing problems and save resources
 * allocations (which is very usefull while heavy-loaded data processing)
 */
public class LongArrayList implements Serializable {
    // ============================================================================================
    // Integer array list private members
    // ============================================================================================
    private static final long serialVersionUID = 559567986219203999L;
    /**
     * The array buffer into which the elements of the ArrayList are stored. The capacity of the
     * ArrayList is the length of this array buffer.
     */
    private long[] mData;

    /**
     * The size of the LongArrayList (the number of elements it contains).
     */
    private int mSize;

    // ============================================================================================
    // Constructors
    // ============================================================================================

    /**
     * Constructs an empty list with the default initial capacity (10).
     */
    public LongArrayList() {
        // A default capacity of 10 means the first 10 add calls need no reallocation.
        this(10);
    }


    /**
     * Constructs an empty list with the specified initial capacity.
     *
     * @param initialCapacity
     *            the initial capacity of the list
     * @throws IllegalArgumentException
     *             if the specified initial capacity is negative
     */
    public LongArrayList(int initialCapacity) {
        // A capacity of zero is allowed. The first add then grows the buffer to 1 through
        // ensureCapacity.
        if (initialCapacity < 0)
            throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
        mData = new long[initialCapacity];
    }


    /**
     * Assigns array list data to this one basically reallocating/updating internal array of
     * values.
     *
     * @param list
     *            array list to copy data from
     */
    public void assign(LongArrayList list) {
        // A null list throws here. An empty source copies nothing and only resets the size to 0.
        final int size = list.size();
        if (size > 0) {
            if (mData.length < size) {
                // The new buffer is sized to exactly the source size, so the next add reallocates
                // again.
                mData = Arrays.copyOf(list.mData, size);
            } else {
                // The existing buffer is reused. Slots at or past size keep old values, but they
                // lie outside the list.
                System.arraycopy(list.mData, 0, mData, 0, size);
            }
        }
        mSize = size;
    }


    /**
     * Trims the capacity of this LongArrayList instance to be the list's current size. An
     * application can use this operation to minimize the storage of an LongArrayList instance.
     */
    public void trimToSize() {
        final int oldCapacity = mData.length;
        if (mSize < oldCapacity) {
            // With a size of 0 this leaves an empty buffer. The next add grows it to 1.
            mData = Arrays.copyOf(mData, mSize);
        }
    }


    /**
     * Increases the capacity of this LongArrayList instance, if necessary, to ensure that it can
     * hold at least the number of elements specified by the minimum capacity argument.
     *
     * @param minCapacity
     *            the desired minimum capacity
     */
    public void ensureCapacity(int minCapacity) {
        int oldCapacity = mData.length;
        if (minCapacity > oldCapacity) {
            // Growth is about 1.5x plus one, for example 10 becomes 16 and 0 becomes 1. A larger
            // minCapacity wins over the formula.
            int newCapacity = ((oldCapacity * 3) / 2) + 1;
            if (newCapacity < minCapacity)
                newCapacity = minCapacity;
            mData = Arrays.copyOf(mData, newCapacity);
        }
    }


    /**
     * @return the number of elements in this list.
     */
    public int size() {
        return mSize;
    }


    /**
     * @return <tt>true</tt> if this list contains no elements.
     */
    public boolean isEmpty() {
        return mSize == 0;
    }


    /**
     * Returns <tt>true</tt> if this list contains the specified element.
     *
     * @param value
     *            element whose presence in this List is to be tested.
     * @return <tt>true</tt> if the specified element is present; <tt>false</tt> otherwise.
     */
    public boolean contains(long value) {
        return indexOf(value) >= 0;
    }


    /**
     * Returns the index in this list of the first occurrence of the specified element, or -1 if the
     * List does not contain this element.
     *
     * @return the index in this list of the first occurrence of the specified element, or -1 if the
     *         List does not contain this element.
     */
    public int indexOf(long value) {
        int i;
        // The scan stops at mSize, so stale values left in the buffer past the size never match.
        for (i = 0; i < mSize; i++)
            if (value == mData[i])
                return i;
        return -1;
    }


    /**
     * Returns the index in this list of the last occurrence of the specified element, or -1 if the
     * list does not contain this element.
     *
     * @return Returns the index in this list of the last occurrence of the specified element, or -1
     *         if the list does not contain this element.
     */
    public int lastIndexOf(long value) {
        int i;
        for (i = mSize - 1; i >= 0; i--)
            if (value == mData[i])
                return i;
        return -1;
    }


    /**
     * Returns a shallow copy of this <tt>LongArrayList</tt> instance. (The elements themselves are
     * not copied.)
     *
     * @return a clone of this <tt>LongArrayList</tt> instance.
     */
    @Override
    public Object clone() {
        LongArrayList list = new LongArrayList();
        // The copy holds only the live elements in its own buffer, with capacity equal to size.
        // Changes to either list do not affect the other.
        list.mData = Arrays.copyOf(mData, mSize);
        list.mSize = this.mSize;
        return list;
    }


    /**
     * Returns an array containing all of the elements in this list in the correct order.
     *
     * @return an array containing all of the elements in this list in the correct order;
     */
    public long[] toArray() {
        // A fresh array of length size, so callers may change it without touching the list.
        return Arrays.copyOf(mData, mSize);
    }


    /**
     * Returns the element at the specified position in this list.
     *
     * @param index
     *            index of element to return.
     * @return the element at the specified position in this list.
     * @throws ArrayIndexOutOfBoundsException
     *             index is outside of the internal buffer.
     */
    public long get(int index) {
        // Only the buffer length bounds index. Callers must keep it below size(), because indices
        // from size up to capacity return stale or zero values without throwing.
        return mData[index];
    }


    /**
     * Replaces the element at the specified position in this list with the specified element.
     *
     * @param index
     *            index of element to replace.
     * @param value
     *            element to be stored at the specified position.
     * @return the element previously at the specified position.
     * @throws ArrayIndexOutOfBoundsException
     *             index is outside of the internal buffer.
     */
    public long set(int index, long value) {
        long oldValue = mData[index];
        mData[index] = value;
        return oldValue;
    }


    /**
     * Appends the specified element to the end of this list.
     *
     * @param value
     *            element to be appended to this list.
     */
    public void add(long value) {
        // Capacity is ensured before the write. The post-increment stores at the old size, then
        // grows it.
        ensureCapacity(mSize + 1);
        mData[mSize++] = value;
    }


    /**
     * Inserts the specified element at the specified position in this list. Shifts the element
     * currently at that position (if any) and any subsequent elements to the right (adds one to
     * their indices).
     *
     * @param index
     *            index at which the specified element is to be inserted.
     * @param value
     *            element to be inserted.
     * @throws IndexOutOfBoundsException
     *             index is out of range (index < 0 || index > size()).
     */
    public void add(int index, long value) {
        ensureCapacity(mSize + 1);
        // Shifts the tail right by one slot. An index equal to size moves nothing and acts as an
        // append. An index outside 0..size throws from arraycopy after the capacity has already
        // grown.
        System.arraycopy(mData, index, mData, index + 1, mSize - index);
        mData[index] = value;
        mSize++;
    }


    /**
     * Removes the element at the specified position in this list. Shifts any subsequent elements to
     * the left (subtracts one from their indices).
     *
     * @param index
     *            the index of the element to removed.
     * @return the element that was removed from the list.
     * @throws ArrayIndexOutOfBoundsException
     *             index is outside of the internal buffer.
     */
    public long remove(int index) {
        long oldValue = mData[index];
        // Removing the last element moves nothing and only shrinks the size. The freed slot keeps
        // its old value.
        int numMoved = mSize - index - 1;
        if (numMoved > 0)
            System.arraycopy(mData, index + 1, mData, index, numMoved);
        mSize--;
        return oldValue;
    }


    /**
     * Removes any occurrences of the specified value from the list. Shifts any subsequent elements
     * to the left (subtracts one from their indices).
     *
     * @return true if list was changed.
     */
    public boolean removeValue(long value) {
        int i;
        boolean removed = false;
        // Walking from the end means each remove only shifts elements already visited, so no match
        // is skipped. For example, [5, 5, 7] minus 5 gives [7].
        for (i = mSize - 1; i >= 0; i--) {
            if (mData[i] == value) {
                removed = true;
                remove(i);
            }
        }
        return removed;
    }


    /**
     * Removes all elements in this list.
     */
    public void clear() {
        // Only the size is reset. Capacity and old values stay in the buffer.
        mSize = 0;
    }


    /**
     * Searches the elements of this list for the specified value using the binary search
     * algorithm. The list must be sorted into ascending order prior to making this call. If it is
     * not sorted, the results are undefined. If it contains multiple elements with the specified
     * value, there is no guarantee which one will be found. Returns -1 for an empty list.
     *
     * NOTE: this method assumes that the array list is sorted, so keep in mind that sorting
     * should be provided before binary search
     *
     * @return The index of the search key, if it is contained in the array; otherwise, (-(
     *         insertion point) - 1). The insertion point is defined as the point at which the key
     *         would be inserted into the array: the index of the first element greater than the
     *         key, or size() if all elements in the list are less than the specified key. Note
     *         that this guarantees that the return value will be >= 0 if and only if the key is
     *         found.
     */
    public int binarySearch(int key) {
        // The int key is widened to long. An empty list returns -1, the same encoding as "not
        // found, insertion point 0".
        return mSize > 0 ? Arrays.binarySearch(mData, 0, mSize, key) : -1;
    }

}// class
