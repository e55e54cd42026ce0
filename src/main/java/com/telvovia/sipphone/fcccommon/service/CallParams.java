/*
 * Holds an optional set of call parameters in a map keyed by the PARAM_ constants: available
 * codecs, active codec, preferred codec, gain control status, echo control status and noise
 * suppression flag. An absent key means the setting is unset. Setters store the given object and
 * getters cast it back by key. The copy constructor and the parcel constructor both rebuild each
 * value by key, copying codec and status objects. writeToParcel writes the count and then
 * key/value pairs in the order the parcel constructor reads them.
 */
package com.telvovia.sipphone.fcccommon.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.sipphone.fcccommon.voipcore.AutoGainControlStatus;
import com.telvovia.sipphone.fcccommon.voipcore.CodecInfo;
import com.telvovia.sipphone.fcccommon.voipcore.EchoControlStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CallParams implements Parcelable, Serializable {
    private static final long serialVersionUID = -162569239909261327L;

    /**
     * Each key fixes both the stored type and its parcel encoding. A new key needs a case in the
     * copy constructor, writeToParcel and the parcel constructor, or it reaches the
     * Assert.ASSERT() default.
     */
    public static final int PARAM_AVAILABLE_CODECS = 0;
    public static final int PARAM_ACTIVE_CODEC = 1;
    public static final int PARAM_PREFERRED_CODEC = 2;
    public static final int PARAM_AGC_STATUS = 3;
    public static final int PARAM_EC_STATUS = 4;
    public static final int PARAM_NS_STATUS = 5;

    /**
     * SparseArray subclass that only adds the Serializable marker, so the map field's type matches
     * the Serializable enclosing class.
     */
    private static class SparseArrayImpl extends SparseArray<Object> implements Serializable {
        private static final long serialVersionUID = -7031910103639584495L;
    }

    private final SparseArrayImpl mParams = new SparseArrayImpl();

    public CallParams() {
    }

    /**
     * Deep copy by key. Codec lists and codec or status objects are rebuilt through their copy
     * constructors, while the immutable Integer and Boolean values are shared as is.
     */
    public CallParams(final CallParams params) {
        for (int i = 0; i < params.mParams.size(); i++) {
            final int key = params.mParams.keyAt(i);
            final Object val = params.mParams.valueAt(i);
            switch (key) {
                case PARAM_AVAILABLE_CODECS: {
                    @SuppressWarnings("unchecked")
                    final List<CodecInfo> codecs = (List<CodecInfo>) val;
                    final ArrayList<CodecInfo> newCodecs = new ArrayList<CodecInfo>(codecs.size());
                    for (final CodecInfo codec : codecs) {
                        newCodecs.add(new CodecInfo(codec));
                    }
                    mParams.put(key, newCodecs);
                }
                break;

                case PARAM_ACTIVE_CODEC: {
                    mParams.put(key, new CodecInfo((CodecInfo) val));
                }
                break;

                case PARAM_PREFERRED_CODEC: {
                    mParams.put(key, val);
                }
                break;

                case PARAM_AGC_STATUS: {
                    mParams.put(key, new AutoGainControlStatus((AutoGainControlStatus) val));
                }
                break;

                case PARAM_EC_STATUS: {
                    mParams.put(key, new EchoControlStatus((EchoControlStatus) val));
                }
                break;

                case PARAM_NS_STATUS: {
                    mParams.put(key, (Boolean) val);
                }
                break;

                default:
                    Assert.ASSERT();
                    break;
            }
        }
    }

    /**
     * indexOfKey is negative for an absent key, so this is true only for a stored one.
     */
    public boolean isParamSet(final int param) {
        return mParams.indexOfKey(param) >= 0;
    }

    public void removeParam(final int param) {
        mParams.remove(param);
    }

    public void removeAllParams() {
        mParams.clear();
    }

    /**
     * The put runs only when Assert.ASSERT returns true for value >= 0.
     */
    public void setPreferredCodec(final int value) {
        if (Assert.ASSERT(value >= 0)) {
            mParams.put(PARAM_PREFERRED_CODEC, value);
        }
    }

    public int getPreferredCodec() {
        // Returns -1 when the key is unset.
        final int result = (Integer) mParams.get(PARAM_PREFERRED_CODEC, -1);
        return result;
    }

    public void setActiveCodec(final CodecInfo codecInfo) {
        if (Assert.ASSERT(codecInfo != null)) {
            mParams.put(PARAM_ACTIVE_CODEC, codecInfo);
        }
    }

    /**
     * Returns null when unset; the stored object itself is returned, not a copy.
     */
    public CodecInfo getActiveCodec() {
        return (CodecInfo) mParams.get(PARAM_ACTIVE_CODEC);
    }

    /**
     * The list is stored by reference, so later changes made by the caller show through this
     * object.
     */
    public void setAvailableCodecs(final List<CodecInfo> codecs) {
        if (Assert.ASSERT(codecs != null)) {
            mParams.put(PARAM_AVAILABLE_CODECS, codecs);
        }
    }

    public List<CodecInfo> getAvailableCodecs() {
        @SuppressWarnings("unchecked")
        final List<CodecInfo> result = (List<CodecInfo>) mParams.get(PARAM_AVAILABLE_CODECS);
        return result;
    }

    public void setAgcStatus(final AutoGainControlStatus status) {
        if (Assert.ASSERT(status != null)) {
            mParams.put(PARAM_AGC_STATUS, status);
        }
    }

    public AutoGainControlStatus getAgcStatus() {
        return (AutoGainControlStatus) mParams.get(PARAM_AGC_STATUS);
    }

    public void setEcStatus(final EchoControlStatus status) {
        if (Assert.ASSERT(status != null)) {
            mParams.put(PARAM_EC_STATUS, status);
        }
    }

    public EchoControlStatus getEcStatus() {
        return (EchoControlStatus) mParams.get(PARAM_EC_STATUS);
    }

    /**
     * No null check is needed because the primitive is boxed on the way in.
     */
    public void setNsStatus(final boolean enabled) {
        mParams.put(PARAM_NS_STATUS, enabled);
    }

    /**
     * Returns null when the flag was never set, hence the boxed type.
     */
    public Boolean getNsStatus() {
        return (Boolean) mParams.get(PARAM_NS_STATUS);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each entry is written as its key int followed by its value. The codec list is a Parcelable
     * array, and the active codec and both statuses are single Parcelables. The preferred codec is
     * an int and the noise flag one byte, 1 or 0. For example, a CallParams holding only preferred
     * codec 3 becomes the ints 1, 2, 3.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(mParams.size());
        for (int i = 0; i < mParams.size(); i++) {
            final int key = mParams.keyAt(i);
            final Object val = mParams.valueAt(i);
            dest.writeInt(key);
            switch (key) {
                case PARAM_AVAILABLE_CODECS: {
                    @SuppressWarnings("unchecked")
                    final List<CodecInfo> codecs = (List<CodecInfo>) val;
                    dest.writeParcelableArray(codecs.toArray(new CodecInfo[codecs.size()]), flags);
                }
                break;

                case PARAM_ACTIVE_CODEC:
                case PARAM_AGC_STATUS:
                case PARAM_EC_STATUS: {
                    dest.writeParcelable((Parcelable) val, flags);
                }
                break;

                case PARAM_PREFERRED_CODEC: {
                    dest.writeInt((Integer) val);
                }
                break;

                case PARAM_NS_STATUS: {
                    dest.writeByte((byte) (((Boolean) val) ? 1 : 0));
                }
                break;

                default:
                    Assert.ASSERT();
                    break;
            }
        }
    }

    public static final Parcelable.Creator<CallParams> CREATOR = new Parcelable.Creator<CallParams>() {
        @Override
        public CallParams createFromParcel(final Parcel in) {
            return new CallParams(in);
        }

        @Override
        public CallParams[] newArray(final int size) {
            return new CallParams[size];
        }
    };

    /**
     * Reads the count, then for each entry the key and the value encoding writeToParcel chose for
     * it; every parceled codec and status is wrapped in its copy constructor.
     */
    private CallParams(final Parcel in) {
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final int key = in.readInt();
            switch (key) {
                case PARAM_AVAILABLE_CODECS: {
                    // readParcelableArray returns Parcelable[], so each element is cast to
                    // CodecInfo and copied into a fresh ArrayList.
                    final Parcelable[] array = in.readParcelableArray(CodecInfo.class.getClassLoader());
                    final ArrayList<CodecInfo> codecs = new ArrayList<CodecInfo>(array.length);
                    for (final Parcelable parcel : array) {
                        codecs.add(new CodecInfo((CodecInfo) parcel));
                    }
                    mParams.put(key, codecs);
                }
                break;

                case PARAM_ACTIVE_CODEC: {
                    mParams.put(key, new CodecInfo((CodecInfo) in.readParcelable(CodecInfo.class.getClassLoader())));
                }
                break;

                case PARAM_PREFERRED_CODEC: {
                    mParams.put(key, in.readInt());
                }
                break;

                case PARAM_AGC_STATUS: {
                    mParams.put(key, new AutoGainControlStatus(
                            (AutoGainControlStatus) in.readParcelable(AutoGainControlStatus.class.getClassLoader())));
                }
                break;

                case PARAM_EC_STATUS: {
                    mParams.put(key,
                            new EchoControlStatus((EchoControlStatus) in.readParcelable(EchoControlStatus.class.getClassLoader())));
                }
                break;

                case PARAM_NS_STATUS: {
                    // Any nonzero byte reads as true.
                    mParams.put(key, in.readByte() != 0);
                }
                break;

                default:
                    Assert.ASSERT();
                    break;
            }
        }
    }
}
