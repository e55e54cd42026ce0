/*
 * Immutable description of one codec as four values (name, channel count, frequency and rate) that
 * can travel in an Android Parcel and prints as a colon-separated string. The private Parcel
 * constructor, used by CREATOR, must read fields in the exact order writeToParcel writes them: the
 * name string first, then channels, frequency and rate as ints.
 */
package com.telvovia.sipphone.fcccommon.voipcore;

import android.os.Parcel;
import android.os.Parcelable;

public class CodecInfo implements Parcelable {

    private final String mName;
    private final int mChannels;
    private final int mFrequency;
    private final int mRate;

    /*
     * #create
     */
    public CodecInfo(String name, @SuppressWarnings("SameParameterValue") int channels, int frequency, int rate) {
        mName = name;
        mChannels = channels;
        mFrequency = frequency;
        mRate = rate;
    }

    /*
     * #create
     */
    public CodecInfo(CodecInfo codecInfo) {
        // Copies all four fields; a null argument throws NullPointerException.
        mName = codecInfo.mName;
        mChannels = codecInfo.mChannels;
        mFrequency = codecInfo.mFrequency;
        mRate = codecInfo.mRate;
    }

    /*
     * #unpack
     */
    private CodecInfo(Parcel parcel) {
        // Order mirrors writeToParcel; reading out of order would shift every later int into the
        // wrong field.
        mName = parcel.readString();
        mChannels = parcel.readInt();
        mFrequency = parcel.readInt();
        mRate = parcel.readInt();
    }

    @SuppressWarnings("unused")
    public String getName() {
        return mName;
    }

    @SuppressWarnings("unused")
    public int getChannels() {
        return mChannels;
    }

    @SuppressWarnings("unused")
    public int getFrequence() {
        return mFrequency;
    }

    @SuppressWarnings("unused")
    public int getRate() {
        return mRate;
    }

    // * * * Implementations * * *

    // * Object

    @Override
    public String toString() {
        // Joins the four fields with colons. For example, name "c", 1 channel, 8000 and 64000
        // gives "c:1:8000:64000"; a null name prints as "null".
        return mName + ":" + mChannels + ":" + mFrequency + ":" + mRate;
    }

    // * Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeInt(mChannels);
        dest.writeInt(mFrequency);
        dest.writeInt(mRate);
    }

    /**
     * Android finds this public static field by the name CREATOR when unparceling, so it must keep
     * that name.
     */
    public static final Creator<CodecInfo> CREATOR = new Creator<CodecInfo>() {
        @Override
        public CodecInfo createFromParcel(Parcel in) {
            return new CodecInfo(in);
        }

        @Override
        public CodecInfo[] newArray(int size) {
            return new CodecInfo[size];
        }
    };
}
