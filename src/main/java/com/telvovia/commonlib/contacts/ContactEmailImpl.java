/*
 * Holds one email address of a contact, tagged with an integer type, and moves it between
 * processes and storage in two formats: an Android Parcel and the library's versioned stream
 * format. Only the two-argument constructor normalizes the address. The Parcel, stream and copy
 * paths keep the stored string as it is, so only newly built values are normalized. ContactImpl
 * uses duplicate and assign to copy a whole contact, and equalsTo compares type and address.
 */
package com.telvovia.commonlib.contacts;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.telvovia.commonlib.io.SerializableInputStream;
import com.telvovia.commonlib.io.SerializableItf;
import com.telvovia.commonlib.io.SerializableOutputStream;
import com.telvovia.commonlib.utils.TextUtils;

import java.io.IOException;
import java.util.Locale;

final class ContactEmailImpl implements ContactEmail, SerializableItf, Parcelable {

    private static final byte SERIALIZABLE_FORMAT_VERSION_1 = 1;

    /**
     * Both creator overloads end in the private Parcel constructor. The single-argument form
     * passes a null class loader, which that constructor ignores.
     */
    public static final Parcelable.ClassLoaderCreator<ContactEmailImpl> CREATOR = new Parcelable.ClassLoaderCreator<ContactEmailImpl>() {
        @Override
        public ContactEmailImpl createFromParcel(final Parcel in) {
            return createFromParcel(in, null);
        }

        @Override
        public ContactEmailImpl createFromParcel(final Parcel in, final ClassLoader loader) {
            return new ContactEmailImpl(in, loader);
        }

        @Override
        public ContactEmailImpl[] newArray(final int size) {
            return new ContactEmailImpl[size];
        }
    };

    private int mType = 0;
    private String mEmail = null;

    /*************
     * Constructor
     *************/

    ContactEmailImpl() {
    }

    ContactEmailImpl(final int type, final String email) {
        mType = type;
        // The email is stored lowercased in the root locale and trimmed, so addEmail
        // treats addresses that differ only in case or surrounding spaces as duplicates. Null
        // stays null.
        mEmail = email != null ? TextUtils.trim(email.toLowerCase(Locale.ROOT)) : null;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: type first, then address. Changing
     * one side without the other shifts every later value.
     */
    private ContactEmailImpl(final Parcel parcel, final ClassLoader classLoader) {
        mType = parcel.readInt();
        mEmail = parcel.readString();
    }

    ContactEmailImpl(final ContactEmailImpl contactEmail) {
        assign(contactEmail);
    }

    /**
     * Copies both fields from the source and returns this so calls can be chained, and the source
     * must not be null. Strings are immutable, so sharing them gives an independent copy.
     */
    public ContactEmailImpl assign(final ContactEmailImpl contactEmail) {
        mType = contactEmail.mType;
        mEmail = contactEmail.mEmail;
        return this;
    }

    @NonNull
    public ContactEmailImpl duplicate() {
        return new ContactEmailImpl(this);
    }

    /***********************
     * ContactEmail methods
     ***********************/

    @Override
    public int getType() {
        return mType;
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    /*************************
     * SerializableItf methods
     *************************/

    @Override
    public void writeToStream(final SerializableOutputStream ostream) throws IOException {
        // The leading version byte lets readFromStream reject data written in another layout
        // before it reads any field.
        ostream.writeByte(SERIALIZABLE_FORMAT_VERSION_1);
        ostream.writeInt(mType);
        ostream.writeString(mEmail);
    }

    @Override
    public void readFromStream(final SerializableInputStream istream) throws IOException {
        final byte version = istream.readByte();
        if (version == SERIALIZABLE_FORMAT_VERSION_1) {
            mType = istream.readInt();
            mEmail = istream.readString();

        } else {
            // Only the version byte has been read at this point and no field has been assigned, so
            // the object keeps its previous values.
            throw new IOException("Unsupported version: " + version);
        }
    }

    /*****************
     * Object methods
     *****************/

    public boolean equalsTo(final ContactEmailImpl rhs) {
        return ((rhs == this) ||
                ((rhs != null) &&
                        (mType == rhs.mType) &&
                        TextUtils.equals(mEmail, rhs.mEmail)));
    }

    /**
     * Null-tolerant form: two nulls are equal, while a null and a non-null are not.
     */
    public static boolean equalsTo(final ContactEmailImpl contactEmail1, final ContactEmailImpl contactEmail2) {
        return (contactEmail1 != null) ? contactEmail1.equalsTo(contactEmail2) : (contactEmail2 == null);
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
        parcel.writeString(mEmail);
    }
}
