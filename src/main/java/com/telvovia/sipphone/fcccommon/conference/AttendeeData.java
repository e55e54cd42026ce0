/*
 * Holds the descriptive state of one conference participant: session id, media, client and role
 * types, separate mute and hold sources, call identifiers, a display name and gains. Values come
 * from a parsed string array, a join message's data, another instance through assign(), or a
 * Parcel. Writing to and reading from a Parcel must list the fields in the same order and with the
 * same types, with booleans stored as single bytes.
 */
package com.telvovia.sipphone.fcccommon.conference;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;

public class AttendeeData implements
        Parcelable,
        Serializable {
    /**
     * The session id is the key under which Attendees stores this participant.
     */
    public long mSessionId = 0;

    public int mMediaType = 0;
    public int mClientType = 0;
    public long mAudioKey = 0;
    public int mRoleType = 0;

    public int mMuteTypeSelf = 0;
    public int mMuteTypeModerator = 0;
    public int mMuteTypeQa = 0;

    public boolean mMuteActual = false;

    public boolean mHoldSelf = false;
    public boolean mHoldModerator = false;
    public boolean mHoldActual = false;

    public boolean mIsVideoAllowed = false;

    public long mCreationTime = 0;

    public String mCalledNumber = null;
    public String mCallerIdentifier = null;
    public String mCustomName = null;
    public int mGainRx = 0;
    public int mGainTx = 0;
    public boolean mIsCustomNameFromNetwork = false;

    private static final long serialVersionUID = 4382713580207290409L;

    public AttendeeData() {
    }

    public AttendeeData(final Parcel in) {
        mSessionId = in.readLong();
        mMediaType = in.readInt();
        mClientType = in.readInt();
        mAudioKey = in.readLong();
        mRoleType = in.readInt();

        mMuteTypeSelf = in.readInt();
        mMuteTypeModerator = in.readInt();
        mMuteTypeQa = in.readInt();

        mMuteActual = in.readByte() != 0;

        mHoldSelf = in.readByte() != 0;
        mHoldModerator = in.readByte() != 0;
        mHoldActual = in.readByte() != 0;

        mIsVideoAllowed = in.readByte() != 0;

        mCreationTime = in.readLong();

        mCalledNumber = in.readString();
        mCallerIdentifier = in.readString();
        mCustomName = in.readString();
        mGainRx = in.readInt();
        mGainTx = in.readInt();
        mIsCustomNameFromNetwork = in.readByte() != 0;
    }

    public AttendeeData(final AttendeeData other) {
        assign(other);
    }

    public AttendeeData(final String[] params) throws Exception {

        // At least 20 entries are required. Index 0 is not read, and indices 1 to 19 map to fields
        // in order. A malformed number throws NumberFormatException from the parse calls.
        if (params == null || params.length < 20) {
            throw new IllegalArgumentException();
        }

        mSessionId = Long.parseLong(params[1]);
        mMediaType = RtMessages.AbsRtMessage.mediaTypeFromString(params[2]);
        mClientType = RtMessages.AbsRtMessage.clientTypeFromString(params[3]);
        // An empty audio key gives 0 instead of a parse failure; the other numeric entries have no
        // such fallback.
        mAudioKey = !TextUtils.isEmpty(params[4]) ? Long.parseLong(params[4]) : 0;
        mRoleType = RtMessages.AbsRtMessage.roleTypeFromString(params[5]);
        mMuteTypeSelf = RtMessages.AbsRtMessage.muteTypeFromString(params[6]);
        mMuteTypeModerator = RtMessages.AbsRtMessage.muteTypeFromString(params[7]);
        mMuteTypeQa = RtMessages.AbsRtMessage.muteTypeFromString(params[8]);
        // Only a case-insensitive "true" sets a flag; any other text, such as "1" or "yes", gives
        // false.
        mMuteActual = params[9].equalsIgnoreCase("true");
        mHoldSelf = params[10].equalsIgnoreCase("true");
        mHoldModerator = params[11].equalsIgnoreCase("true");
        mHoldActual = params[12].equalsIgnoreCase("true");
        mIsVideoAllowed = params[13].equalsIgnoreCase("true");
        mCreationTime = Long.parseLong(params[14]);
        mCalledNumber = params[15];
        mCallerIdentifier = params[16];
        // Goes through setCustomName so that a quoted name is unwrapped and the network flag is
        // set, since that flag has no array entry of its own.
        setCustomName(params[17]);
        mGainRx = Integer.parseInt(params[18]);
        mGainTx = Integer.parseInt(params[19]);
    }

    /**
     * Delegates to the copy constructor, so the message's embedded data is copied field by field,
     * not shared.
     */
    public AttendeeData(final RtMessages.NotifyJoinRtMessage msg) {
        this(msg.mAttendeeData);
    }

    /**
     * Copies every field, sharing only the immutable String references. A new field must be added
     * here, in the parcel constructor and in writeToParcel together.
     */
    public void assign(final AttendeeData other) {
        mSessionId = other.mSessionId;
        mMediaType = other.mMediaType;
        mClientType = other.mClientType ;
        mAudioKey = other.mAudioKey;
        mRoleType = other.mRoleType;

        mMuteTypeSelf = other.mMuteTypeSelf;
        mMuteTypeModerator = other.mMuteTypeModerator;
        mMuteTypeQa = other.mMuteTypeQa;

        mMuteActual = other.mMuteActual;

        mHoldSelf = other.mHoldSelf;
        mHoldModerator = other.mHoldModerator;
        mHoldActual = other.mHoldActual;

        mIsVideoAllowed = other.mIsVideoAllowed;

        mCreationTime = other.mCreationTime;

        mCalledNumber = other.mCalledNumber;
        mCallerIdentifier = other.mCallerIdentifier;
        mCustomName = other.mCustomName;
        mGainRx = other.mGainRx;
        mGainTx = other.mGainTx;
        mIsCustomNameFromNetwork = other.mIsCustomNameFromNetwork;
    }

    /**
     * A name wrapped in single quotes counts as coming from the network: the quotes are stripped
     * and the flag is set. Example: 'Bob' becomes Bob with the flag true, while Bob, or a lone
     * quote character, keeps its value and clears the flag.
     */
    public void setCustomName(final String value) {
        mCustomName = value;
        // The length check stops a single quote character from being treated as both the opening
        // and the closing quote; two quotes alone become an empty name.
        if (mCustomName != null
                && mCustomName.length() > 1
                && mCustomName.charAt(0) == '\'' && mCustomName.charAt(mCustomName.length() - 1) == '\'') {

            mCustomName = mCustomName.substring(1, mCustomName.length() - 1);
            mIsCustomNameFromNetwork = true;

        } else {
            mIsCustomNameFromNetwork = false;
        }
    }

    // Parcelable
    public static final Parcelable.Creator<AttendeeData> CREATOR
            = new Parcelable.Creator<AttendeeData>() {
        @Override
        public AttendeeData createFromParcel(final Parcel in) {
            return new AttendeeData(in);
        }
        @Override
        public AttendeeData[] newArray(final int size) {
            return new AttendeeData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Strings go through writeString and readString, so a null name comes back as null.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(mSessionId);
        dest.writeInt(mMediaType);
        dest.writeInt(mClientType);
        dest.writeLong(mAudioKey);
        dest.writeInt(mRoleType);

        dest.writeInt(mMuteTypeSelf);
        dest.writeInt(mMuteTypeModerator);
        dest.writeInt(mMuteTypeQa);

        dest.writeByte((byte)(mMuteActual ? 1 : 0));

        dest.writeByte((byte)(mHoldSelf ? 1 : 0));
        dest.writeByte((byte)(mHoldModerator ? 1 : 0));
        dest.writeByte((byte)(mHoldActual ? 1 : 0));

        dest.writeByte((byte)(mIsVideoAllowed ? 1 : 0));

        dest.writeLong(mCreationTime);

        dest.writeString(mCalledNumber);
        dest.writeString(mCallerIdentifier);
        dest.writeString(mCustomName);
        dest.writeInt(mGainRx);
        dest.writeInt(mGainTx);
        dest.writeByte((byte)(mIsCustomNameFromNetwork ? 1 : 0));
    }
}
