/*
 * Holds two immutable flags, microphone AGC and speaker AGC, so they can be handed between
 * components in an Android Parcel or through Java serialization. Instances come from the two-flag
 * constructor, the copy constructor, or CREATOR reading a Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order, mic first, each written as an int.
 */
package com.telvovia.sipphone.fcccommon.voipcore;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AutoGainControlStatus implements Parcelable, Serializable {

    /**
     * Fixed serial ID; changing it makes previously serialized instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 6517076649505125095L;

    private final boolean mMicAgcEnabled;
    private final boolean mSpeakerAgcEnabled;

    /*
     * #create
     */
    public AutoGainControlStatus(boolean micAgcEnabled, boolean speakerAgcEnabled) {
        mMicAgcEnabled = micAgcEnabled;
        mSpeakerAgcEnabled = speakerAgcEnabled;
    }

    /*
     * #create
     */
    public AutoGainControlStatus(AutoGainControlStatus agcStatus) {
        // Copies both flags; a null argument throws NullPointerException.
        mMicAgcEnabled = agcStatus.mMicAgcEnabled;
        mSpeakerAgcEnabled = agcStatus.mSpeakerAgcEnabled;
    }

    /*
     * #unpack
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private AutoGainControlStatus(Parcel parcel) {
        // Reads in the order writeToParcel writes. Any non-zero int counts as true, so a written 1
        // maps back to true and 0 to false.
        mMicAgcEnabled = (parcel.readInt() != 0);
        mSpeakerAgcEnabled = (parcel.readInt() != 0);
    }

    @SuppressWarnings("unused")
    public boolean isMicAgcEnabled() {
        return mMicAgcEnabled;
    }

    @SuppressWarnings("unused")
    public boolean isSpeakerAgcEnabled() {
        return mSpeakerAgcEnabled;
    }

    // * * * Implementations * * *

    // * Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag is written as 1 or 0 so the Parcel constructor can read it back with readInt.
        dest.writeInt(mMicAgcEnabled ? 1 : 0);
        dest.writeInt(mSpeakerAgcEnabled ? 1 : 0);
    }

    public static final Creator<AutoGainControlStatus> CREATOR =
        new Creator<AutoGainControlStatus>() {
            @Override
            public AutoGainControlStatus createFromParcel(Parcel in) {
                return new AutoGainControlStatus(in);
            }

            @Override
            public AutoGainControlStatus[] newArray(int size) {
                return new AutoGainControlStatus[size];
            }
        };
}
