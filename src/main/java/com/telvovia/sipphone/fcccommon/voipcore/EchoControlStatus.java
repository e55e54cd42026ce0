/*
 * Immutable echo-control settings (an enabled flag, an EC mode, an AECM mode and a CNG flag) that
 * can be passed in an Android Parcel or by Java serialization. Besides raw-value and copy
 * constructors, it can be built from a coarse client mode (disabled, normal or aggressive), and
 * getClientMode maps the stored values back to one of those three. The Parcel constructor reads
 * fields in the order writeToParcel writes them: enabled, EC mode, AECM mode, then CNG, each as an
 * int.
 */
package com.telvovia.sipphone.fcccommon.voipcore;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

@SuppressWarnings("unused")
public class EchoControlStatus implements Parcelable, Serializable {

    /**
     * Fixed serial ID; changing it breaks deserialization of previously serialized instances.
     */
    private static final long serialVersionUID = -4292419458937516716L;

    // * Client mode
    public static final int CLIENT_MODE_DISABLED = 0;
    public static final int CLIENT_MODE_NORMAL = 1;
    public static final int CLIENT_MODE_AGGRESSIVE = 2;

    // * Ec Mode
    public static final int EC_MODE_UNCHANGED = 0;
    public static final int EC_MODE_DEFAULT = 1;
    public static final int EC_MODE_CONFERENCE = 2;
    public static final int EC_MODE_AEC = 3;
    public static final int EC_MODE_AECM = 4;

    // * Aecm Mode
    public static final int AECM_MODE_QUIET_EARPIECE_OR_HEADSET = 0;
    public static final int AECM_MODE_EARPIECE = 1;
    public static final int AECM_MODE_LOUD_EARPIECE = 2;
    public static final int AECM_MODE_SPEAKERPHONE = 3;
    public static final int AECM_MODE_LOUD_SPEAKERPHONE = 4;

    private final boolean mEcEnabled;
    private final int mEcMode;
    private final int mAecmMode;
    private final boolean mCngEnabled;

    /*
     * #create
     */
    public EchoControlStatus(int clientMode) {
        // Any client mode other than CLIENT_MODE_DISABLED turns echo control on, including values
        // outside 0 to 2. The EC mode is always EC_MODE_AECM and CNG is always off.
        mEcEnabled = (clientMode != CLIENT_MODE_DISABLED);
        mEcMode = EC_MODE_AECM;
        // Only CLIENT_MODE_NORMAL selects mode 0. Every other value, DISABLED and AGGRESSIVE
        // included, gets AECM_MODE_EARPIECE; for example, AGGRESSIVE (2) gives enabled true and
        // AECM mode 1.
        mAecmMode = (clientMode == CLIENT_MODE_NORMAL) ? AECM_MODE_QUIET_EARPIECE_OR_HEADSET : AECM_MODE_EARPIECE;
        mCngEnabled = false;
    }

    /*
     * #create
     */
    public EchoControlStatus(boolean ecEnabled, int ecMode, int aecmMode, boolean cngEnabled) {
        // Stores the values as given with no range check, so mode ints outside the constants are
        // kept and passed on.
        mEcEnabled = ecEnabled;
        mEcMode = ecMode;
        mAecmMode = aecmMode;
        mCngEnabled = cngEnabled;
    }

    /*
     * #create
     */
    public EchoControlStatus(EchoControlStatus ecStatus) {
        mEcEnabled = ecStatus.mEcEnabled;
        mEcMode = ecStatus.mEcMode;
        mAecmMode = ecStatus.mAecmMode;
        mCngEnabled = ecStatus.mCngEnabled;
    }

    /*
     * #unpack
     */
    private EchoControlStatus(Parcel parcel) {
        // Same order as writeToParcel; any non-zero int read for the two flags counts as true.
        mEcEnabled = (parcel.readInt() != 0);
        mEcMode = parcel.readInt();
        mAecmMode = parcel.readInt();
        mCngEnabled = (parcel.readInt() != 0);
    }

    public boolean isEcEnabled() {
        return mEcEnabled;
    }

    public int getEcMode() {
        return mEcMode;
    }

    public int getAecmMode() {
        return mAecmMode;
    }

    public boolean isCngEnabled() {
        return mCngEnabled;
    }

    public int getClientMode() {
        int clientMode = CLIENT_MODE_DISABLED;
        // Inverse of the client-mode constructor. A disabled status gives DISABLED, only
        // AECM_MODE_EARPIECE reads as AGGRESSIVE, and any other AECM mode (for example 3 with echo
        // control on) reads as NORMAL, so a status built from NORMAL or AGGRESSIVE round-trips to
        // the same mode.
        if (mEcEnabled) {
            clientMode = (mAecmMode == AECM_MODE_EARPIECE) ? CLIENT_MODE_AGGRESSIVE : CLIENT_MODE_NORMAL;
        }
        return clientMode;
    }

    // * Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mEcEnabled ? 1 : 0);
        dest.writeInt(mEcMode);
        dest.writeInt(mAecmMode);
        dest.writeInt(mCngEnabled ? 1 : 0);
    }

    public static final Creator<EchoControlStatus> CREATOR = new Creator<EchoControlStatus>() {
        @Override
        public EchoControlStatus createFromParcel(Parcel in) {
            return new EchoControlStatus(in);
        }

        @Override
        public EchoControlStatus[] newArray(int size) {
            return new EchoControlStatus[size];
        }
    };
}
