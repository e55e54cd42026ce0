package com.telvovia.sipphone.fcccommon.conference;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Group implements
        Parcelable,
        Serializable {
    private final GroupData mGroupData;

    private static final long serialVersionUID = 4706583259271630438L;

    /**
     * The data is copied, so later changes to the caller's object do not reach this group.
     */
    public Group(final GroupData groupData) {
        mGroupData = new GroupData(groupData);
    }

    public Group(final Group other) {
        mGroupData = new GroupData(other.mGroupData);
    }

    private Group(final Parcel in) {
        mGroupData = in.readParcelable(GroupData.class.getClassLoader());
    }

    /**
     * Copies values into the existing data, so the object returned by getGroupData stays valid and
     * sees the new values.
     */
    public void assign(final Group other) {
        mGroupData.assign(other.mGroupData);
    }

    public GroupData getGroupData() {
        return mGroupData;
    }

    // Parcelable
    public static final Parcelable.Creator<Group> CREATOR
            = new Parcelable.Creator<Group>() {
        @Override
        public Group createFromParcel(final Parcel in) {
            return new Group(in);
        }
        @Override
        public Group[] newArray(final int size) {
            return new Group[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(mGroupData, flags);
    }
}
