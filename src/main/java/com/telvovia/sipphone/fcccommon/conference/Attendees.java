/*
 * Keeps a conference's participants in a sparse array keyed by session id, so each id appears at
 * most once. updateAttendee merges by copying into an existing entry or storing a fresh copy, so a
 * caller's own object is not stored. Index-based accessors follow the array's internal order,
 * which removals shift, so an index must not be kept across changes.
 */
package com.telvovia.sipphone.fcccommon.conference;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvovia.commonlib.utils.SparseArrayWithLongKey;

import java.io.Serializable;

public class Attendees implements
        Parcelable,
        Serializable {
    private final SparseArrayWithLongKey<Attendee> mAttendees = new SparseArrayWithLongKey<Attendee>();

    private static final long serialVersionUID = 670565538816774824L;

    public Attendees() {
    }

    public Attendees(final Attendee attendee) {
        updateAttendee(attendee);
    }

    public Attendees(final Attendees attendees) {
        updateAttendees(attendees);
    }

    private Attendees(final Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            final Attendee attendee = in.readParcelable(Attendee.class.getClassLoader());
            // Stores a copy of the unparcelled attendee, so this entry owns fresh parts like every
            // other entry.
            mAttendees.put(attendee.getAttendeeData().mSessionId, new Attendee(attendee));
        }
    }

    /**
     * An existing entry is updated in place, so references obtained earlier from findAttendee or
     * getAttendeeAt see the new values.
     */
    public void updateAttendee(final Attendee attendee) {
        final AttendeeData data = attendee.getAttendeeData();
        final int index = findAttendeeIndex(data.mSessionId);
        if(index != -1) {
            Attendee oldAttendee = getAttendeeAt(index);
            oldAttendee.assign(attendee);
        } else {
            mAttendees.put(data.mSessionId, new Attendee(attendee));
        }
    }

    public void updateAttendees(final Attendees other) {
        updateAttendees(other, 0, other.getAttendeesCount());
    }

    /**
     * Merges entries startIndex through startIndex+count-1 of other, and that range must lie
     * within other's count. Example: start 2 with count 3 merges indexes 2, 3 and 4.
     */
    public void updateAttendees(final Attendees other, int startIndex, int count) {
        for (int i = startIndex; i < startIndex + count; ++i) {
            final Attendee attendee = other.getAttendeeAt(i);
            updateAttendee(attendee);
        }
    }

    public Attendee removeAttendee(final Attendee attendee) {
        final AttendeeData data = attendee.getAttendeeData();
        return removeAttendee(data.mSessionId);
    }

    /**
     * Returns the removed instance, or null when the id is absent.
     */
    public Attendee removeAttendee(final long sessionId) {
        final int index = findAttendeeIndex(sessionId);
        if(index != -1) {
            final Attendee oldAttendee = getAttendeeAt(index);
            mAttendees.removeAt(index);
            return oldAttendee;
        }
        return  null;
    }

    /**
     * Matches by session id only, so an entry here is removed even if its other data differ from
     * other's entry.
     */
    public void removeAttendees(final Attendees other) {
        for (int i = 0; i < other.mAttendees.size(); ++i) {
            final Attendee attendee = other.mAttendees.valueAt(i);
            removeAttendee(attendee.getAttendeeData().mSessionId);
        }
    }

    public int getAttendeesCount() {
        return mAttendees.size();
    }

    public Attendee getAttendeeAt(int index) {
        return mAttendees.valueAt(index);
    }

    /**
     * Any negative result from indexOfKey becomes -1, the value the other methods test for.
     */
    public int findAttendeeIndex(final long session) {
        int index = mAttendees.indexOfKey(session);
        if(index < 0){
            index = -1;
        }
        return index;
    }

    public Attendee findAttendee(final long session) {
        final int index = findAttendeeIndex(session);
        if(index != -1) {
            return mAttendees.valueAt(index);
        }
        return null;
    }

    public void reset() {
        mAttendees.clear();
    }

    // Parcelable
    public static final Parcelable.Creator<Attendees> CREATOR
            = new Parcelable.Creator<Attendees>() {
        @Override
        public Attendees createFromParcel(final Parcel in) {
            return new Attendees(in);
        }
        @Override
        public Attendees[] newArray(final int size) {
            return new Attendees[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The count is written first so that the parcel constructor knows how many attendees to
        // read.
        dest.writeInt(mAttendees.size());
        for (int i = 0; i < mAttendees.size(); ++i) {
            final Attendee attendee = mAttendees.valueAt(i);
            dest.writeParcelable(attendee, flags);
        }
    }
}
