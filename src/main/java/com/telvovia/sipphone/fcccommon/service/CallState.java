/*
 * Holds the state of one call as packed integers, a session id and optional CallData, and carries
 * it across processes through Parcel or Java serialization. The call, hold and mute states are
 * ints whose high bits are category masks and whose low bits pick the specific state; the
 * indeterminate bit marks states that are waiting on a request. Each setter that returns a boolean
 * stores the value only when it differs and returns whether it did. assign and reset give this
 * object its own CallData instance, while getTransientCopy fills a per-thread scratch object.
 */
package com.telvovia.sipphone.fcccommon.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CallState implements Parcelable, Serializable {
	
	private static final long serialVersionUID = -6454084167967418623L;

	public static final int MEDIA_TYPE_AUDIO = 1;
	public static final int MEDIA_TYPE_SCREEN_SHARING = 2;
	
	/*
	 * Transient states
	 */
	public static final int INDETERMINATE_STATE_MASK = 0x40000000;
	
	/*
	 * Call state
	 */
	public static final int CALL_STATE_MASK_TERMINATING	= 0x08000000;
	/**
	 * Each category mask is a single bit, so a state's category is tested with (state & mask) !=
	 * 0; the indeterminate bit equals INDETERMINATE_STATE_MASK.
	 */
	public static final int CALL_STATE_MASK_ACTIVE = 0x10000000;
	public static final int CALL_STATE_MASK_ESTABLISHING = 0x20000000;
	public static final int CALL_STATE_MASK_INDETERMINATE = 0x40000000;
	
	/**
	 * Idle is zero and so sets no mask bit; the low numbers 1 to 7 below are each used once, for
	 * example CALL_STATE_START_CALL_REQUESTED is 0x20000000 | 0x40000000 | 1 = 0x60000001.
	 */
	public static final int CALL_STATE_IDLE	= 0;
	// Active
		public static final int CALL_STATE_ACTIVE = (CALL_STATE_MASK_ACTIVE | 7);
		// Congested
		public static final int CALL_STATE_CONGESTED = (CALL_STATE_MASK_ACTIVE | CALL_STATE_MASK_INDETERMINATE | 6);
	// Establishing
		public static final int CALL_STATE_ESTABLISHING = (CALL_STATE_MASK_ESTABLISHING | 3);
		// Ringing
		public static final int CALL_STATE_RINGING = (CALL_STATE_MASK_ESTABLISHING | 4);
		// Start Call Requested 
		public static final int CALL_STATE_START_CALL_REQUESTED	= (CALL_STATE_MASK_ESTABLISHING | CALL_STATE_MASK_INDETERMINATE | 1);
	// Terminating
		// End Call Requested
		public static final int CALL_STATE_END_CALL_REQUESTED = (CALL_STATE_MASK_TERMINATING | CALL_STATE_MASK_INDETERMINATE | 2);	
		// Terminating
		public static final int CALL_STATE_TERMINATING = (CALL_STATE_MASK_TERMINATING | CALL_STATE_MASK_INDETERMINATE | 5);

	/*
	 * Hold state
	 */
	public static final int HOLD_STATE_UNHELD = 0;
	public static final int HOLD_STATE_HELD	= 1;
	/**
	 * The requested states carry the indeterminate bit, so HOLD_STATE_HOLD_REQUESTED is 0x40000002
	 * and masking with CALL_STATE_MASK_INDETERMINATE separates pending states from the settled
	 * values 0 and 1.
	 */
	public static final int HOLD_STATE_HOLD_REQUESTED = (CALL_STATE_MASK_INDETERMINATE | 2);
	public static final int HOLD_STATE_UNHOLD_REQUESTED	= (CALL_STATE_MASK_INDETERMINATE | 3);

	/*
	 * Mute mode
	 */
	public static final int MUTE_STATE_UNMUTED = 0;
	public static final int MUTE_STATE_MUTED = 1;
	/**
	 * Mute uses the same numbering as hold, so MUTE_STATE_MUTE_REQUESTED equals
	 * HOLD_STATE_HOLD_REQUESTED; compare each only against its own field.
	 */
	public static final int MUTE_STATE_MUTE_REQUESTED = (CALL_STATE_MASK_INDETERMINATE | 2);
	public static final int MUTE_STATE_UNMUTE_REQUESTED	= (CALL_STATE_MASK_INDETERMINATE | 3);
	
	/*
	 * Members
	 */
	private int		mCallState = CALL_STATE_IDLE;
	private int		mHoldState = HOLD_STATE_UNHELD;
	private	int		mMuteState = MUTE_STATE_UNMUTED;
	private int		mActiveMediaTypes = 0;
	private long	mSessionId = 0;
	private CallData mCallData = null;
	 
	/*
	 * Thread local storage
	 */
	private static final ThreadLocal<CallState> sTransientCopy = new ThreadLocal<CallState>() {
        @Override protected CallState initialValue() {
            return new CallState();
        }
    };

	/*
	 * Constructors
	 */
	public CallState() { }
	
	public CallState(CallState other) {
		assign(other);
	}
	
	/**
	 * Copies every field; CallData is rebuilt from other's data into a new instance so both
	 * objects never hold the same CallData object; other must not be null.
	 */
	public void assign(CallState other) {
		mCallState = other.mCallState;
		mHoldState = other.mHoldState;
		mMuteState = other.mMuteState;
		mActiveMediaTypes = other.mActiveMediaTypes;
		mSessionId = other.mSessionId;
		mCallData = other.mCallData != null ? new CallData(other.mCallData.getData()) : null;
	}
	
	public void reset(CallData callData) {
		mCallState = CALL_STATE_IDLE;
		mHoldState = HOLD_STATE_UNHELD;
		mMuteState = MUTE_STATE_UNMUTED;
		mActiveMediaTypes = 0;
		mSessionId = 0;
		mCallData = callData != null ? new CallData(callData.getData()) : null;
	}
	
	/**
	 * Returns true only when the value changed; setting the current value again returns false and
	 * leaves the field alone.
	 */
	public boolean setCallState(int callState) {
		boolean changed = false;
		if (mCallState != callState) {
			mCallState = callState;
			changed = true;
		}
		return changed;
	}

	public boolean setHoldState(int newState) {
		boolean changed = false;
		if (mHoldState != newState) {
			mHoldState = newState;
			changed = true;
		}
		return changed;
	}

	public boolean setMuteState(int newState) {
		boolean changed = false;
		if (mMuteState != newState) {
			mMuteState = newState;
			changed = true;
		}
		return changed;
	}
	
	public boolean setActiveMediaTypes(int mediaTypes) {
		boolean changed = false;
		if (mActiveMediaTypes != mediaTypes) {
			mActiveMediaTypes = mediaTypes;
			changed = true;
		}
		return changed;
	}
	
	/**
	 * ORs the bits in: active types 1 plus 2 gives 3 and returns true, while adding 1 again leaves
	 * 1 and returns false.
	 */
	public boolean addActiveMediaType(int mediaType) {
		final int newMediaTypes = (mActiveMediaTypes | mediaType);
		boolean changed = false;
		if (mActiveMediaTypes != newMediaTypes) {
			mActiveMediaTypes = newMediaTypes;
			changed = true;
		}
		return changed;
	}

	/**
	 * Clears the bits: 3 & ~2 = 1, leaving audio only; removing a type that is not set returns
	 * false.
	 */
	public boolean removeActiveMediaType(int mediaType) {
		final int newMediaTypes = (mActiveMediaTypes & (~mediaType));
		boolean changed = false;
		if (mActiveMediaTypes != newMediaTypes) {
			mActiveMediaTypes = newMediaTypes;
			changed = true;
		}
		return changed;
	}

	public boolean setSessionId(long sessionId) {
		boolean changed = false;
		if (mSessionId != sessionId) {
			mSessionId = sessionId;
			changed = true;
		}
		return changed;
	}
	
	public void setCallData(CallData callData) {
		mCallData = null;
		if (callData != null) {
			mCallData = new CallData(callData.getData());
		}
	}
	
	public int getCallState() {
		return mCallState;
	}
	
	public int getHoldState() {
		return mHoldState;
	}
	
	public int getMuteState() {
		return mMuteState;
	}
	
	public int getActiveMediaTypes() {
		return mActiveMediaTypes;
	}
	
	public long getSessionId() {
		return mSessionId;
	}
	
	public CallData getCallData() {
		return mCallData;
	}
	
	// Returns a per-thread shared instance; it is overwritten by the next call on the same thread
	public CallState getTransientCopy() {
       final CallState out = sTransientCopy.get();
       
		out.mCallState = mCallState;
		out.mHoldState = mHoldState;
		out.mMuteState = mMuteState;
		out.mActiveMediaTypes = mActiveMediaTypes;
		out.mSessionId = mSessionId;
		// Unlike assign, the CallData reference is shared here, so the scratch copy and this
		// object point to the same CallData.
		out.mCallData = mCallData;
		
		return out;
	}

	/*
	 * Creator
	 */
	private CallState(Parcel in) {
		// Reads fields in exactly the order writeToParcel writes them; changing one side alone
		// misreads every later field.
		mCallState = in.readInt();
		mHoldState = in.readInt();
		mMuteState = in.readInt();
		mActiveMediaTypes = in.readInt();
		mSessionId = in.readLong();
		mCallData = in.readParcelable(CallData.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mCallState);
		out.writeInt(mHoldState);
		out.writeInt(mMuteState);
		out.writeInt(mActiveMediaTypes);
		out.writeLong(mSessionId);
		out.writeParcelable(mCallData, flags);
	}
	
    public static final Parcelable.Creator<CallState> CREATOR = new Parcelable.Creator<CallState>() {
        public CallState createFromParcel(Parcel in) {
            return new CallState(in);
        }

        public CallState[] newArray(int size) {
            return new CallState[size];
        }
    };
}
