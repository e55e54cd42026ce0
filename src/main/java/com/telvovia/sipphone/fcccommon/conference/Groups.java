/*
 * Keeps a list of Group entries keyed by the role type in each entry's GroupData. updateGroup
 * merges one entry by role: a matching entry is overwritten through assign, and otherwise new
 * Group(group) is appended. The Parcel form is a count followed by that many parcelables, read
 * back in the same order.
 */
package com.telvovia.sipphone.fcccommon.conference;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class Groups implements Parcelable, Serializable {

    private static final long serialVersionUID = 2954398073275446607L;

    private final ArrayList<Group> mGroups = new ArrayList<Group>();

    public Groups() {

    }

    /**
     * Reads the count written by writeToParcel, then that many Group parcelables using Group's
     * class loader.
     */
    private Groups(final Parcel parcel) {
        final int listLength = parcel.readInt();
        for (int i = 0; i < listLength; i++) {
            mGroups.add((Group) parcel.readParcelable(Group.class.getClassLoader()));
        }
    }

    /**
     * This constructor stores the argument itself. assign and updateGroup add new Group(...)
     * instead.
     */
    public Groups(final Group group) {
        mGroups.add(group);
    }

    public Groups(final Groups groups) {
        assign(groups);
    }

    public void assign(final Groups groups) {
        mGroups.clear();
        for (final Group group : groups.mGroups) {
            mGroups.add(new Group(group));
        }
    }

    /**
     * Only the first entry with the same role type is updated.
     */
    public void updateGroup(final Group group) {
        final int index = findGroupIndex(group.getGroupData().mRoleType);
        if (index != -1) {
            getGroupAt(index).assign(group);
        } else {
            mGroups.add(new Group(group));
        }
    }

    public void updateGroups(final Groups groups) {
        for (final Group group : groups.mGroups) {
            updateGroup(group);
        }
    }

    public int getGroupsCount() {
        return mGroups.size();
    }

    /**
     * Throws IndexOutOfBoundsException when index is outside 0 to getGroupsCount() - 1.
     */
    public Group getGroupAt(final int index) {
        return mGroups.get(index);
    }

    /**
     * Uses a linear scan and returns the first matching index, or -1 when no entry has that role.
     */
    public int findGroupIndex(final int roleType) {
        for (int i = 0; i < mGroups.size(); ++i) {
            final Group group = mGroups.get(i);
            if (group.getGroupData().mRoleType == roleType) {
                return i;
            }
        }
        return -1;
    }

    public Group findGroup(final int roleType) {
        final int index = findGroupIndex(roleType);
        return (index != -1) ? mGroups.get(index) : null;
    }

    public void reset() {
        mGroups.clear();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flag) {
        parcel.writeInt(mGroups.size());
        {
            for (final Group groupListMember : mGroups) {
                parcel.writeParcelable(groupListMember, flag);
            }
        }
    }
    public static final Parcelable.Creator<Groups> CREATOR = new Parcelable.Creator<Groups>() {
        @Override
        public Groups createFromParcel(final Parcel parcel) {
            return new Groups(parcel);
        }

        @Override
        public Groups[] newArray(final int size) {
            return new Groups[size];
        }
    };
}
