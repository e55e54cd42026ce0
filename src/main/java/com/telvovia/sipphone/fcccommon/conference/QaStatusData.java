/*
 * Carries the Q&A status of one session: whether it has a request, whether it has a talk flag, and
 * the request time. It can be built from a session id, a Parcel, another instance, a notify
 * message or real-time message parameters. Parcel order is session id, two flag bytes, then
 * request time.
 */
package com.telvovia.sipphone.fcccommon.conference;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class QaStatusData implements Parcelable, Serializable {

    private static final long serialVersionUID = 2048646396821473061L;

    public long mSessionId = 0;
    public boolean mIsQaRequest = false;
    public boolean mIsQaTalk = false;
    public long mQaRequestTime = 0;

    /**
     * Only the session id is set. Both flags start false, and the request time starts at 0.
     */
    public QaStatusData(final long sessionId) {
        mSessionId = sessionId;
    }

    /**
     * The read order must match writeToParcel below.
     */
    public QaStatusData(final Parcel parcel) {
        mSessionId = parcel.readLong();
        mIsQaRequest = parcel.readByte() != 0;
        mIsQaTalk = parcel.readByte() != 0;
        mQaRequestTime = parcel.readLong();
    }

    public QaStatusData(final QaStatusData qaStatusData) {
        assign(qaStatusData);
    }

    /**
     * The array needs at least 5 entries, and index 0 is not read. Indices 1 and 4 are parsed as
     * longs, and a NumberFormatException propagates. Flags are true only for a case-insensitive
     * "true".
     */
    public QaStatusData(final String[] rtMsgParams) throws Exception {
        if (rtMsgParams == null || (rtMsgParams.length < 5)) {
            throw new IllegalArgumentException();
        }
        mSessionId = Long.parseLong(rtMsgParams[1]);
        mIsQaRequest = rtMsgParams[2].equalsIgnoreCase("true");
        mIsQaTalk = rtMsgParams[3].equalsIgnoreCase("true");
        mQaRequestTime = Long.parseLong(rtMsgParams[4]);
    }

    /**
     * Copies the fields of the message's mQaStatusData through assign.
     */
    public QaStatusData(final RtMessages.NotifyQaStatusRtMessage message) {
        this(message.mQaStatusData);
    }

    public void assign(final QaStatusData qaStatusData) {
        mSessionId = qaStatusData.mSessionId;
        mIsQaRequest = qaStatusData.mIsQaRequest;
        mIsQaTalk = qaStatusData.mIsQaTalk;
        mQaRequestTime = qaStatusData.mQaRequestTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i) {
        parcel.writeLong(mSessionId);
        parcel.writeByte((byte) (mIsQaRequest ? 1 : 0));
        parcel.writeByte((byte) (mIsQaTalk ? 1 : 0));
        parcel.writeLong(mQaRequestTime);
    }

    public static final Parcelable.Creator<QaStatusData> CREATOR = new Parcelable.Creator<QaStatusData>() {
        @Override
        public QaStatusData createFromParcel(final Parcel parcel) {
            return new QaStatusData(parcel);
        }

        @Override
        public QaStatusData[] newArray(final int size) {
            return new QaStatusData[size];
        }
    };
}
