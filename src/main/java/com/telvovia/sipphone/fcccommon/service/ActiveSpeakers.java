/*
 * Keeps a growable list of session ids paired with integer levels, stored in two parallel arrays
 * of which only the first mCount slots are live. update replaces an existing entry's level or
 * appends a new pair, and remove compacts the arrays. Readers walk indexes 0 to getCount()-1
 * through the accessors. The object crosses processes as a Parcelable.
 */
package com.telvovia.sipphone.fcccommon.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Arrays;

public class ActiveSpeakers implements Parcelable, Serializable {
    private static final long serialVersionUID = 3266615502529100324L;
    private static final int DEFAULT_CAPACITY = 10;

    private long mSessions[] = new long[DEFAULT_CAPACITY];
    private int mLevels[] = new int[DEFAULT_CAPACITY];

    private int mCount = 0;

    public ActiveSpeakers() {
    }

    /**
     * Doubles both arrays once mCount + 1 reaches the length. With the default 10 slots, the grow
     * to 20 happens while the tenth entry is added (mCount 9, 9 + 1 <= 10). An empty array grows
     * to 1.
     */
    private void ensureCapacity() {
        if (mSessions.length <= mCount + 1) {
            final int newCapacity = (mSessions.length > 0) ? (mSessions.length * 2) : 1;
            mSessions = Arrays.copyOf(mSessions, newCapacity);
            mLevels = Arrays.copyOf(mLevels, newCapacity);
        }
    }

    private void add(final long sessionId, final int level) {
        ensureCapacity();
        mSessions[mCount] = sessionId;
        mLevels[mCount] = level;
        ++mCount;
    }

    /**
     * Shifts later entries down one slot; removing the last entry moves nothing and only
     * decrements mCount.
     */
    private void removeAt(final int index) {
        final int numMoved = mCount - index - 1;
        if (numMoved > 0) {
            System.arraycopy(mSessions, index + 1, mSessions, index, numMoved);
            System.arraycopy(mLevels, index + 1, mLevels, index, numMoved);
        }
        --mCount;
    }

    /**
     * Returns true only when sessionId was already present and its level was replaced; false means
     * a new pair was appended.
     */
    public boolean update(final long sessionId, final int level) {
        boolean result = false;
        final int index = findIndex(sessionId);
        if (index != -1) {
            mLevels[index] = level;
            result = true;
        } else {
            add(sessionId, level);
        }
        return result;
    }

    public void remove(final long sessionId) {
        final int index = findIndex(sessionId);
        if (index != -1) {
            removeAt(index);
        }
    }

    public int getCount() {
        return mCount;
    }

    /**
     * Only indexes below getCount() hold live entries.
     */
    public long getSessionIdAt(final int index) {
        return mSessions[index];
    }

    public int getLevelAt(final int index) {
        return mLevels[index];
    }

    public int findIndex(final long sessionId) {
        int index = -1;
        for (int i = 0; i < mCount; i++) {
            if (mSessions[i] == sessionId) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Only the count is cleared; old values stay in the arrays, but findIndex and the accessors no
     * longer reach them.
     */
    public void reset() {
        mCount = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the count and then both arrays at full capacity, unused slots included; the parcel
     * constructor reads them back in this order.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(mCount);
        dest.writeLongArray(mSessions);
        dest.writeIntArray(mLevels);
    }

    public static final Parcelable.Creator<ActiveSpeakers> CREATOR = new Parcelable.Creator<ActiveSpeakers>() {
        @Override
        public ActiveSpeakers createFromParcel(final Parcel in) {
            return new ActiveSpeakers(in);
        }

        @Override
        public ActiveSpeakers[] newArray(final int size) {
            return new ActiveSpeakers[size];
        }
    };

    private ActiveSpeakers(final Parcel in) {
        mCount = in.readInt();
        mSessions = in.createLongArray();
        mLevels = in.createIntArray();
    }
}
