/*
 * Holds the state of one conference: number, id, lock, recording and Q&A flags, and creation time.
 * It can be filled from a real-time message parameter array, copied with assign, written to a
 * Parcel or serialized. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them. A nonzero conference id is what isValid treats as a usable conference.
 */
package com.telvovia.sipphone.fcccommon.conference;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ConferenceData implements Parcelable, Serializable {

    private static final long serialVersionUID = 5961653791824367369L;

    public long mConferenceNumber = 0;
    public long mConferenceId = 0;
    public boolean mIsLockActive = false;
    public boolean mIsRecordingActive = false;
    public boolean mIsQaActive = false;
    public long mCreationTime = 0;

    public ConferenceData() {

    }

    /**
     * The read order must match writeToParcel: three longs and three bytes, with creation time
     * last.
     */
    public ConferenceData(final Parcel parcel) {
        mConferenceNumber = parcel.readLong();
        mConferenceId = parcel.readLong();
        mIsLockActive = parcel.readByte() != 0;
        mIsRecordingActive = parcel.readByte() != 0;
        mIsQaActive = parcel.readByte() != 0;
        mCreationTime = parcel.readLong();
    }

    public ConferenceData(final ConferenceData conferenceData) {
        assign(conferenceData);
    }

    /**
     * The array needs at least 7 entries, and index 0 is not read. Indices 1 to 6 give number, id,
     * lock, recording, Q&A and creation time. Each flag is true only for a case-insensitive
     * "true"; any other text yields false.
     */
    public void initialize(final String[] rtMsgParams) throws Exception {

        // A short or null array throws before reset, so the object keeps its previous values in
        // that case.
        if (rtMsgParams == null || (rtMsgParams.length < 7)) {
            throw new IllegalArgumentException();
        }
        reset();

        try {

            mConferenceNumber = Long.parseLong(rtMsgParams[1]);
            mConferenceId = Long.parseLong(rtMsgParams[2]);
            mIsLockActive = rtMsgParams[3].equalsIgnoreCase("true");
            mIsRecordingActive = rtMsgParams[4].equalsIgnoreCase("true");
            mIsQaActive = rtMsgParams[5].equalsIgnoreCase("true");
            mCreationTime = Long.parseLong(rtMsgParams[6]);

        } catch (final Exception e) {
            // If any parse fails, for example "abc" at index 2 throwing NumberFormatException, all
            // fields are cleared before rethrowing. The object is then never half-updated, and
            // isValid returns false.
            reset();
            throw e;
        }
    }

    public boolean isValid() {
        return (mConferenceId != 0);
    }

    public void assign(final ConferenceData conferenceData) {

        mConferenceNumber = conferenceData.mConferenceNumber;
        mConferenceId = conferenceData.mConferenceId;
        mIsLockActive = conferenceData.mIsLockActive;
        mIsRecordingActive = conferenceData.mIsRecordingActive;
        mIsQaActive = conferenceData.mIsQaActive;
        mCreationTime = conferenceData.mCreationTime;

    }

    public void reset() {

        mConferenceNumber = 0;
        mConferenceId = 0;
        mIsLockActive = false;
        mIsRecordingActive = false;
        mIsQaActive = false;
        mCreationTime = 0;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        parcel.writeLong(mConferenceNumber);
        parcel.writeLong(mConferenceId);
        parcel.writeByte((byte) (mIsLockActive ? 1 : 0));
        parcel.writeByte((byte) (mIsRecordingActive ? 1 : 0));
        parcel.writeByte((byte) (mIsQaActive ? 1 : 0));
        parcel.writeLong(mCreationTime);
    }

    public static final Parcelable.Creator<ConferenceData> CREATOR = new Parcelable.Creator<ConferenceData>() {
        @Override
        public ConferenceData createFromParcel(final Parcel parcel) {
            return new ConferenceData(parcel);
        }

        @Override
        public ConferenceData[] newArray(final int size) {
            return new ConferenceData[size];
        }
    };

    /**
     * Uses fixed number and id values, with a creation time in current wall-clock milliseconds.
     */
    public static ConferenceData createTestConferenceData() {
        final ConferenceData result = new ConferenceData();
        result.mConferenceNumber = 1234567890;
        result.mConferenceId = 987654321;
        result.mIsLockActive = false;
        result.mIsRecordingActive = false;
        result.mIsQaActive = false;
        result.mCreationTime = System.currentTimeMillis();
        return result;
    }
}
