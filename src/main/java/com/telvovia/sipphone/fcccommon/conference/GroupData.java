/*
 * Describes one participant group by role type, mute type and hold flag. It can be built from
 * values, a Parcel, another instance, a notify message or real-time message parameters. Parcel
 * order is role int, mute int, then hold byte.
 */
package com.telvovia.sipphone.fcccommon.conference;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class GroupData implements Parcelable, Serializable {

    private static final long serialVersionUID = 2860682133587785011L;

    public int mRoleType = 0;
    public int mMuteType = 0;
    public boolean mIsOnHold = false;

    public GroupData(final int roleType, final int muteType, final boolean isOnHold) {
        mRoleType = roleType;
        mMuteType = muteType;
        mIsOnHold = isOnHold;
    }

    public GroupData(final Parcel parcel) {
        mRoleType = parcel.readInt();
        mMuteType = parcel.readInt();
        mIsOnHold = parcel.readByte() != 0;
    }

    public GroupData(final GroupData groupData) {
        assign(groupData);
    }

    /**
     * Index 1 is the role. Indices 2 to 5 carry two key/value pairs in either order: "mute", x,
     * "hold", y or "hold", y, "mute", x. Keys match case-insensitively, and any other layout
     * throws IllegalArgumentException.
     */
    public GroupData(final String[] rtMsgParams) throws Exception {

        if (rtMsgParams == null || rtMsgParams.length < 6) {
            throw new IllegalArgumentException();
        }

        mRoleType = RtMessages.AbsRtMessage.roleTypeFromString(rtMsgParams[1]);
        if ("mute".equalsIgnoreCase(rtMsgParams[2]) && "hold".equalsIgnoreCase(rtMsgParams[4])) {
            mMuteType = RtMessages.AbsRtMessage.muteTypeFromString(rtMsgParams[3]);
            mIsOnHold = rtMsgParams[5].equalsIgnoreCase("true");
        } else if ("mute".equalsIgnoreCase(rtMsgParams[4]) && "hold".equalsIgnoreCase(rtMsgParams[2])) {
            // In this layout the values swap places: index 3 is the hold flag and index 5 is the
            // mute type.
            mIsOnHold = rtMsgParams[3].equalsIgnoreCase("true");
            mMuteType = RtMessages.AbsRtMessage.muteTypeFromString(rtMsgParams[5]);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Copies the fields of the message's mGroupData through assign.
     */
    public GroupData(final RtMessages.NotifyGroupRtMessage message) {
        this(message.mGroupData);
    }

    public void assign(final GroupData groupData) {
        mRoleType = groupData.mRoleType;
        mMuteType = groupData.mMuteType;
        mIsOnHold = groupData.mIsOnHold;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flag) {
        parcel.writeInt(mRoleType);
        parcel.writeInt(mMuteType);
        parcel.writeByte((byte) (mIsOnHold ? 1 : 0));
    }
    public static final Parcelable.Creator<GroupData> CREATOR = new Parcelable.Creator<GroupData>() {
        @Override
        public GroupData createFromParcel(final Parcel parcel) {
            return new GroupData(parcel);
        }

        @Override
        public GroupData[] newArray(final int size) {
            return new GroupData[size];
        }
    };
}
