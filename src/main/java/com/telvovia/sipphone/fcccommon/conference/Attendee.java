/*
 * Bundles one participant's descriptive data, Q&A status and active-speaker status into one object
 * that owns its three parts. The public constructors make fresh copies of the parts, and assign()
 * overwrites them in place, which lets getTransientCopy reuse one scratch instance per thread.
 * Parceling writes the three parts as nested parcelables in a fixed order that the private parcel
 * constructor reads back.
 */
package com.telvovia.sipphone.fcccommon.conference;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Attendee implements
        Parcelable,
        Serializable {
    private final AttendeeData mAttendeeData;
    private final QaStatusData mQaStatusData;
    private final ActiveSpeakerStatusData mActiveSpeakerStatusData;

    private static final long serialVersionUID = 7137302769433039588L;

    /**
     * Both status objects start empty, keyed by the session id taken from the join message's data.
     */
    public Attendee(final RtMessages.NotifyJoinRtMessage rtMessage) {
        mAttendeeData = new AttendeeData(rtMessage);
        mQaStatusData = new QaStatusData(mAttendeeData.mSessionId);
        mActiveSpeakerStatusData = new ActiveSpeakerStatusData(mAttendeeData.mSessionId);
    }

    public Attendee(
            final AttendeeData attendeeData,
            final QaStatusData qaStatusData,
            final ActiveSpeakerStatusData activeSpeakerStatusData) {
        mAttendeeData = new AttendeeData(attendeeData);
        mQaStatusData = new QaStatusData(qaStatusData);
        mActiveSpeakerStatusData = new ActiveSpeakerStatusData(activeSpeakerStatusData);
    }

    public Attendee(final Attendee other) {
        mAttendeeData = new AttendeeData(other.mAttendeeData);
        mQaStatusData = new QaStatusData(other.mQaStatusData);
        mActiveSpeakerStatusData = new ActiveSpeakerStatusData(other.mActiveSpeakerStatusData);
    }

    /**
     * Unlike the copying constructors, this one uses the parts read from the parcel as they are.
     */
    private Attendee(final Parcel in) {
        mAttendeeData = in.readParcelable(AttendeeData.class.getClassLoader());
        mQaStatusData = in.readParcelable(QaStatusData.class.getClassLoader());
        mActiveSpeakerStatusData = in.readParcelable(ActiveSpeakerStatusData.class.getClassLoader());
    }

    private static class AttendeeWrapper {
        private Attendee mAttendee = null;
    }

    /**
     * Each thread gets its own holder, so the recycled copy is never shared between threads.
     */
    private static final ThreadLocal<AttendeeWrapper> sTransientCopy
            = new ThreadLocal<AttendeeWrapper>() {
        @Override
        protected AttendeeWrapper initialValue() {
            return new AttendeeWrapper();
        }
    };

    /**
     * Returns the same per-thread instance on each call, overwritten with this attendee's values,
     * so the result stays valid only until the next call on that thread; wrap it in new
     * Attendee(...) to keep it longer.
     */
    public Attendee getTransientCopy() {
        final AttendeeWrapper recycler = sTransientCopy.get();
        if (recycler.mAttendee != null) {
            recycler.mAttendee.assign(this);
        } else {
            recycler.mAttendee = new Attendee(this);
        }
        return recycler.mAttendee;
    }

    /**
     * Copies field values into the existing parts, so references to those parts held elsewhere see
     * the new values.
     */
    public void assign(final Attendee other) {
        mAttendeeData.assign(other.mAttendeeData);
        mQaStatusData.assign(other.mQaStatusData);
        mActiveSpeakerStatusData.assign(other.mActiveSpeakerStatusData);
    }

    public AttendeeData getAttendeeData() {
        return mAttendeeData;
    }

    public QaStatusData getQaStatusData() {
        return mQaStatusData;
    }

    public ActiveSpeakerStatusData getActiveSpeakerStatusData() {
        return mActiveSpeakerStatusData;
    }

    /**
     * Service attendees are recognised by their client type alone.
     */
    public boolean isServiceAttendee() {
        return (mAttendeeData.mClientType == RtMessages.AbsRtMessage.CLIENT_TYPE_PRIVATE_ASD);
    }

    // Parcelable
    public static final Parcelable.Creator<Attendee> CREATOR
            = new Parcelable.Creator<Attendee>() {
        @Override
        public Attendee createFromParcel(final Parcel in) {
            return new Attendee(in);
        }
        @Override
        public Attendee[] newArray(final int size) {
            return new Attendee[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(mAttendeeData, flags);
        dest.writeParcelable(mQaStatusData, flags);
        dest.writeParcelable(mActiveSpeakerStatusData, flags);
    }
}
