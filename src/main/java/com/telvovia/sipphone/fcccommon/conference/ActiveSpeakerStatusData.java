/*
 * Tracks, for one conference session, the latest audio level and when speaking started and last
 * happened, and classifies the speaker as active, delayed or inactive by the time elapsed.
 * update() stamps times from the elapsed-realtime clock, and getState() compares a given time with
 * the last active stamp, so callers must pass times from that same clock. The object can be copied
 * through assign() or sent through a Parcel, whose write order must match the parcel constructor's
 * read order.
 */
package com.telvovia.sipphone.fcccommon.conference;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.io.Serializable;

public class ActiveSpeakerStatusData
        implements
            Parcelable,
            Serializable {

    public static final int STATE_ACTIVE = 0;
    public static final int STATE_DELAYED = 1;
    public static final int STATE_INACTIVE = 2;

    public long mSessionId = 0;

    public int mLevel = 0;

    /**
     * Long.MIN_VALUE means never active: subtracting it in getState overflows to a negative delta,
     * so a new object reads as inactive.
     */
    public long mFirstActiveTime = Long.MIN_VALUE;
    public long mLastActiveTime = Long.MIN_VALUE;

    /**
     * Under 1000 ms since the last nonzero level the state is active, from 1000 up to 30000 ms it
     * is delayed, and after that it is inactive.
     */
    private static final long ACTIVE_SPEAKER_ACTIVE_TIMEOUT = 30000;
    private static final long ACTIVE_SPEAKER_DELAYED_TIMEOUT = 1000;

    private static final long serialVersionUID = -6474680138037232836L;

    public ActiveSpeakerStatusData(final long sessionId) {
        mSessionId = sessionId;
    }

    public ActiveSpeakerStatusData(final Parcel in) {
        mSessionId = in.readLong();
        mLevel = in.readInt();
        mFirstActiveTime = in.readLong();
        mLastActiveTime = in.readLong();
    }

    public ActiveSpeakerStatusData(final ActiveSpeakerStatusData other) {
        assign(other);
    }

    public void assign(final ActiveSpeakerStatusData other) {
        mSessionId = other.mSessionId;
        mLevel = other.mLevel;
        mFirstActiveTime = other.mFirstActiveTime;
        mLastActiveTime = other.mLastActiveTime;
    }

    /**
     * The old state is read before the level changes, so mFirstActiveTime restarts only when
     * speech resumes after 30 s or more of silence. A zero or negative level leaves both stamps
     * alone and lets the state decay. Example: levels at t=0 and t=5000 keep first at 0 and set
     * last to 5000.
     */
    public void update(final int level) {
        final long now = SystemClock.elapsedRealtime();
        final int oldState = getState(now);
        mLevel = level;
        if (mLevel > 0) {
            if (oldState == STATE_INACTIVE) {
                mFirstActiveTime = now;
            }
            mLastActiveTime = now;
        }
    }

    public int getState(final long time) {
        int state = STATE_INACTIVE;
        final long delta = time - mLastActiveTime;
        // A negative delta, from a time before the last stamp or from the initial MIN_VALUE,
        // counts as inactive. Example: last=10000 and time=10500 give delta 500, active;
        // time=12000 gives 2000, delayed.
        if (delta >= 0 && delta < ACTIVE_SPEAKER_ACTIVE_TIMEOUT) {
            if (delta < ACTIVE_SPEAKER_DELAYED_TIMEOUT) {
                state = STATE_ACTIVE;
            } else {
                state = STATE_DELAYED;
            }
        }
        return state;
    }

    public int peekState() {
        return getState(SystemClock.elapsedRealtime());
    }

    // Parcelable
    public static final Parcelable.Creator<ActiveSpeakerStatusData> CREATOR
            = new Parcelable.Creator<ActiveSpeakerStatusData>() {
        @Override
        public ActiveSpeakerStatusData createFromParcel(final Parcel in) {
            return new ActiveSpeakerStatusData(in);
        }
        @Override
        public ActiveSpeakerStatusData[] newArray(final int size) {
            return new ActiveSpeakerStatusData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(mSessionId);
        dest.writeInt(mLevel);
        dest.writeLong(mFirstActiveTime);
        dest.writeLong(mLastActiveTime);
    }
}
