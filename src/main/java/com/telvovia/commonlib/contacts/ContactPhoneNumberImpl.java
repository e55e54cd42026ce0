/*
 * Stores one phone number of a contact with an integer type, in two forms: the number as
 * normalized by PhoneNumberUtils.uniform, and a base form derived from that normalized number with
 * the base-number rule. Both forms are computed once in the two-argument constructor. They are
 * then carried unchanged through Parcel, stream, copy and compare, so none of those paths
 * recompute them. ContactImpl uses the normalized number together with the type to detect
 * duplicate entries.
 */
package com.telvovia.commonlib.contacts;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.telvovia.commonlib.io.SerializableInputStream;
import com.telvovia.commonlib.io.SerializableItf;
import com.telvovia.commonlib.io.SerializableOutputStream;
import com.telvovia.commonlib.utils.PhoneNumberUtils;
import com.telvovia.commonlib.utils.TextUtils;

import java.io.IOException;

final class ContactPhoneNumberImpl implements ContactPhoneNumber, SerializableItf, Parcelable {

    private static final byte SERIALIZABLE_FORMAT_VERSION_1 = 1;

    public static final Parcelable.ClassLoaderCreator<ContactPhoneNumberImpl> CREATOR = new Parcelable.ClassLoaderCreator<ContactPhoneNumberImpl>() {
        @Override
        public ContactPhoneNumberImpl createFromParcel(final Parcel in) {
            return createFromParcel(in, null);
        }

        @Override
        public ContactPhoneNumberImpl createFromParcel(final Parcel in, final ClassLoader loader) {
            return new ContactPhoneNumberImpl(in, loader);
        }

        @Override
        public ContactPhoneNumberImpl[] newArray(final int size) {
            return new ContactPhoneNumberImpl[size];
        }
    };

    private int mType = 0;
    private String mPhoneNumber = null;
    private String mBasePhoneNumber = null;

    /*************
     * Constructor
     *************/

    ContactPhoneNumberImpl() {
    }

    /**
     * The base form is taken from the already normalized number, not from the raw input, so both
     * stored forms come from the same normalization step.
     */
    ContactPhoneNumberImpl(final int type, final String phoneNumber) {
        mType = type;
        mPhoneNumber = PhoneNumberUtils.uniform(phoneNumber);
        mBasePhoneNumber = PhoneNumberUtils.uniform(mPhoneNumber, PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER);
    }

    /**
     * Order must match writeToParcel: type, then number, then base number.
     */
    private ContactPhoneNumberImpl(final Parcel parcel, final ClassLoader classLoader) {
        mType = parcel.readInt();
        mPhoneNumber = parcel.readString();
        mBasePhoneNumber = parcel.readString();
    }

    ContactPhoneNumberImpl(final ContactPhoneNumberImpl contactPhoneNumber) {
        assign(contactPhoneNumber);
    }

    /**
     * Copies all three fields and returns this, and the source must not be null. mBasePhoneNumber
     * has to be copied along with mPhoneNumber because equalsTo compares both.
     */
    public ContactPhoneNumberImpl assign(final ContactPhoneNumberImpl contactPhoneNumber) {
        mType = contactPhoneNumber.mType;
        mPhoneNumber = contactPhoneNumber.mPhoneNumber;
        mBasePhoneNumber = contactPhoneNumber.mBasePhoneNumber;
        return this;
    }

    @NonNull
    public ContactPhoneNumberImpl duplicate() {
        return new ContactPhoneNumberImpl(this);
    }

    /********************************
     * ContactPhoneNumber methods
     ********************************/

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    @Override
    public String getBasePhoneNumber() {
        return mBasePhoneNumber;
    }

    /*************************
     * SerializableItf methods
     *************************/

    @Override
    public void writeToStream(final SerializableOutputStream ostream) throws IOException {
        // Layout is a version byte, then type, number and base number. Because the base form is
        // stored, reading it back does not call PhoneNumberUtils.
        ostream.writeByte(SERIALIZABLE_FORMAT_VERSION_1);
        ostream.writeInt(mType);
        ostream.writeString(mPhoneNumber);
        ostream.writeString(mBasePhoneNumber);
    }

    @Override
    public void readFromStream(final SerializableInputStream istream) throws IOException {
        final byte version = istream.readByte();
        if (version == SERIALIZABLE_FORMAT_VERSION_1) {
            mType = istream.readInt();
            mPhoneNumber = istream.readString();
            mBasePhoneNumber = istream.readString();

        } else {
            // Only the version byte has been read at this point, so the fields keep their previous
            // values.
            throw new IOException("Unsupported version: " + version);
        }
    }

    /*****************
     * Object methods
     *****************/

    public boolean equalsTo(final ContactPhoneNumberImpl rhs) {
        // Two entries match only if type, number and base number all match. Comparing an entry
        // with itself returns true at once.
        return ((rhs == this) ||
                ((rhs != null) &&
                        (mType == rhs.mType) &&
                        TextUtils.equals(mPhoneNumber, rhs.mPhoneNumber) &&
                        TextUtils.equals(mBasePhoneNumber, rhs.mBasePhoneNumber)));
    }

    /**
     * Null-tolerant form: two nulls are equal, while a null and a non-null are not.
     */
    public static boolean equalsTo(final ContactPhoneNumberImpl contactPhoneNumber1, final ContactPhoneNumberImpl contactPhoneNumber2) {
        return (contactPhoneNumber1 != null) ? contactPhoneNumber1.equalsTo(contactPhoneNumber2) : (contactPhoneNumber2 == null);
    }

    /****************
     * Parcelable API
     ****************/

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flag) {
        parcel.writeInt(mType);
        parcel.writeString(mPhoneNumber);
        parcel.writeString(mBasePhoneNumber);
    }
}
