package com.telvovia.sipphone.fcccommon.conference;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Conference implements
        Parcelable,
        Serializable {
    private final ConferenceData mConferenceData;

    private static final long serialVersionUID = -2318170926254447091L;

    /**
     * Starts as an invalid (reset) conference.
     */
    public Conference() {
        mConferenceData = new ConferenceData();
    }

    private Conference(final Parcel in) {
        mConferenceData = in.readParcelable(ConferenceData.class.getClassLoader());
    }

    /**
     * Copies values into the existing data, so the object returned by getConferenceData stays
     * valid and sees the new values.
     */
    public void assign(final Conference other) {
        mConferenceData.assign(other.mConferenceData);
    }

    public ConferenceData getConferenceData() {
        return mConferenceData;
    }

    /**
     * The data is copied, so later changes to the caller's object do not reach this conference.
     */
    public void setConferenceData(final ConferenceData conferenceData) {
        mConferenceData.assign(conferenceData);
    }

    public boolean isValid() {
        return mConferenceData.isValid();
    }

    public void reset() {
        mConferenceData.reset();
    }

    // Parcelable
    public static final Parcelable.Creator<Conference> CREATOR
            = new Parcelable.Creator<Conference>() {
        @Override
        public Conference createFromParcel(final Parcel in) {
            return new Conference(in);
        }
        @Override
        public Conference[] newArray(final int size) {
            return new Conference[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(mConferenceData, flags);
    }
}
