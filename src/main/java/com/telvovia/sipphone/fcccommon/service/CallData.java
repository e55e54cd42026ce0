package com.telvovia.sipphone.fcccommon.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Opaque data that travels with a call (the call profile): the service keeps it in the call state
 * and hands it back unchanged. It crosses processes as a Parcelable and is stored as Serializable.
 */
public class CallData implements Parcelable, Serializable {

	private static final long serialVersionUID = 3419086243816732164L;

	private final Serializable mData;

	public CallData(Serializable data) {
		mData = data;
	}

	public Serializable getData() {
		return mData;
	}

	/*
	 * Creator
	 */
	private CallData(Parcel in) {
		mData = in.readSerializable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeSerializable(mData);
	}

    public static final Parcelable.Creator<CallData> CREATOR = new Parcelable.Creator<CallData>() {
        public CallData createFromParcel(Parcel in) {
            return new CallData(in);
        }

        public CallData[] newArray(int size) {
            return new CallData[size];
        }
    };
}
