/*
 * Models a contact with an id, lookup key and name, plus optional lists of phone numbers and
 * emails, and supports Parcel and versioned stream serialization, value copying and comparison.
 * The lists start null and are created only when addPhoneNumber or addEmail first accepts an
 * entry, and the count getters report zero for a null list. Serialization hands each nested entry
 * to its own stream or Parcel code, so entry formats sit inside the contact's record. assign
 * duplicates every entry, whereas the add methods store the object they are given.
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
import java.util.ArrayList;

final class ContactImpl implements Contact, SerializableItf, Parcelable {

    private static final byte SERIALIZABLE_FORMAT_VERSION_1 = 1;

    public static final Parcelable.ClassLoaderCreator<ContactImpl> CREATOR = new Parcelable.ClassLoaderCreator<ContactImpl>() {
        @Override
        public ContactImpl createFromParcel(final Parcel in) {
            return createFromParcel(in, null);
        }

        @Override
        public ContactImpl createFromParcel(final Parcel in, final ClassLoader loader) {
            return new ContactImpl(in, loader);
        }

        @Override
        public ContactImpl[] newArray(final int size) {
            return new ContactImpl[size];
        }
    };

    private long mId = 0;
    private String mLookupKey = null;
    private String mName = null;
    private ArrayList<ContactPhoneNumberImpl> mPhoneNumbers = null;
    private ArrayList<ContactEmailImpl> mEmails = null;

    /*************
     * Constructor
     *************/

    ContactImpl() {
    }

    ContactImpl(final long id, final String lookupKey, final String name) {
        mId = id;
        mLookupKey = lookupKey;
        mName = name;
    }

    /**
     * Field order must match writeToParcel: id, lookup key, name, phone array, email array. The
     * class loader is passed on so the array elements can be rebuilt, and each element is cast, so
     * the arrays must hold exactly these implementation types. A null array leaves its list null
     * rather than empty.
     */
    private ContactImpl(final Parcel parcel, final ClassLoader classLoader) {
        mId = parcel.readLong();
        mLookupKey = parcel.readString();
        mName = parcel.readString();
        final Parcelable[] phoneNumbers = parcel.readParcelableArray(classLoader);
        final Parcelable[] emails = parcel.readParcelableArray(classLoader);
        if (phoneNumbers != null) {
            mPhoneNumbers = new ArrayList<>(phoneNumbers.length);
            for (final Parcelable parcelable : phoneNumbers) {
                mPhoneNumbers.add((ContactPhoneNumberImpl) parcelable);
            }
        }
        if (emails != null) {
            mEmails = new ArrayList<>(emails.length);
            for (final Parcelable parcelable : emails) {
                mEmails.add((ContactEmailImpl) parcelable);
            }
        }
    }

    ContactImpl(final ContactImpl contact) {
        assign(contact);
    }

    /**
     * Resets both lists to null before copying, so a source with no list leaves this contact with
     * none even if it had one before. Each entry is duplicated, so the two contacts share no list
     * or entry objects.
     */
    public ContactImpl assign(final ContactImpl contact) {
        mId = contact.mId;
        mLookupKey = contact.mLookupKey;
        mName = contact.mName;
        mPhoneNumbers = null;
        mEmails = null;
        if (contact.mPhoneNumbers != null) {
            mPhoneNumbers = new ArrayList<>();
            for (final ContactPhoneNumberImpl phoneNumber : contact.mPhoneNumbers) {
                mPhoneNumbers.add(phoneNumber.duplicate());
            }
        }
        if (contact.mEmails != null) {
            mEmails = new ArrayList<>();
            for (final ContactEmailImpl email : contact.mEmails) {
                mEmails.add(email.duplicate());
            }
        }
        return this;
    }

    @NonNull
    public ContactImpl duplicate() {
        return new ContactImpl(this);
    }

    /************************
     * Contact methods
     ************************/

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public String getLookupKey() {
        return mLookupKey;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int getPhoneNumbersCount() {
        // A null list means no entries have been added yet, which is reported as zero.
        return (mPhoneNumbers != null) ? mPhoneNumbers.size() : 0;
    }

    /**
     * Callers must keep the index between 0 and getPhoneNumbersCount() - 1. With no numbers the
     * list is null, so any index fails instead of returning null.
     */
    @Override
    public ContactPhoneNumber getPhoneNumberAt(final int index) {
        return mPhoneNumbers.get(index);
    }

    /**
     * Returns true only if the number was appended. A null entry, or one whose number is empty, is
     * refused. A duplicate needs both the same type and the same number text: adding type 2 "+123"
     * twice keeps one entry, but type 2 and then type 3 for "+123" keeps both.
     */
    boolean addPhoneNumber(final ContactPhoneNumberImpl contactPhoneNumber) {
        if ((contactPhoneNumber != null) && !TextUtils.isEmpty(contactPhoneNumber.getPhoneNumber())) {
            if (mPhoneNumbers == null) {
                mPhoneNumbers = new ArrayList<>();
            }
            // Linear scan over the existing entries, so the cost grows with the number of entries
            // on the contact.
            for (int i = 0; i < mPhoneNumbers.size(); ++i) {
                final ContactPhoneNumber phoneNumber = mPhoneNumbers.get(i);
                if ((phoneNumber.getType() == contactPhoneNumber.getType()) &&
                        TextUtils.equals(phoneNumber.getPhoneNumber(), contactPhoneNumber.getPhoneNumber())) {
                    return false;
                }
            }
            mPhoneNumbers.add(contactPhoneNumber);
            return true;
        }
        return false;
    }

    @Override
    public int getEmailsCount() {
        return (mEmails != null) ? mEmails.size() : 0;
    }

    @Override
    public ContactEmail getEmailAt(final int index) {
        return mEmails.get(index);
    }

    /**
     * Follows the same rules as addPhoneNumber: null or empty addresses are refused, and a
     * duplicate must match both type and address text. The given object itself is stored, not a
     * copy.
     */
    boolean addEmail(final ContactEmailImpl contactEmail) {
        if ((contactEmail != null) && !TextUtils.isEmpty(contactEmail.getEmail())) {
            if (mEmails == null) {
                mEmails = new ArrayList<>();
            }
            for (int i = 0; i < mEmails.size(); ++i) {
                final ContactEmail email = mEmails.get(i);
                if ((email.getType() == contactEmail.getType()) &&
                        TextUtils.equals(email.getEmail(), contactEmail.getEmail())) {
                    return false;
                }
            }
            mEmails.add(contactEmail);
            return true;
        }
        return false;
    }

    /*************************
     * SerializableItf methods
     *************************/

    @Override
    public void writeToStream(final SerializableOutputStream ostream) throws IOException {
        ostream.writeByte(SERIALIZABLE_FORMAT_VERSION_1);
        ostream.writeLong(mId);
        ostream.writeString(mLookupKey);
        ostream.writeString(mName);
        // Writes a count before each list. A null list is written as count 0, which readFromStream
        // turns back into a null list, so an empty but non-null list also comes back as null.
        ostream.writeInt((mPhoneNumbers != null) ? mPhoneNumbers.size() : 0);
        if (mPhoneNumbers != null) {
            for (final SerializableItf phoneNumber : mPhoneNumbers) {
                // Each entry goes through writeSerializableObject and writes its own version byte
                // inside the contact's record.
                ostream.writeSerializableObject(phoneNumber);
            }
        }
        ostream.writeInt((mEmails != null) ? mEmails.size() : 0);
        if (mEmails != null) {
            for (final SerializableItf email : mEmails) {
                ostream.writeSerializableObject(email);
            }
        }
    }

    @Override
    public void readFromStream(final SerializableInputStream istream) throws IOException {
        final byte version = istream.readByte();
        if (version == SERIALIZABLE_FORMAT_VERSION_1) {
            mId = istream.readLong();
            mLookupKey = istream.readString();
            mName = istream.readString();
            // Clears both lists first so that an object read into twice never keeps entries from
            // the earlier read.
            mPhoneNumbers = null;
            mEmails = null;
            final int phoneNumbersCount = istream.readInt();
            // Only a positive count creates a list. A count of zero or less leaves the list null
            // and reads no entries.
            if (phoneNumbersCount > 0) {
                mPhoneNumbers = new ArrayList<>();
                for (int i = 0; i < phoneNumbersCount; ++i) {
                    // A fresh empty entry is handed to readSerializableObject, and the object it
                    // returns is the one stored.
                    mPhoneNumbers.add(istream.readSerializableObject(new ContactPhoneNumberImpl()));
                }
            }
            final int emailsCount = istream.readInt();
            if (emailsCount > 0) {
                mEmails = new ArrayList<>();
                for (int i = 0; i < emailsCount; ++i) {
                    mEmails.add(istream.readSerializableObject(new ContactEmailImpl()));
                }
            }

        } else {
            // Only the version byte has been read at this point, and no field has changed.
            throw new IOException("Unsupported version: " + version);
        }
    }

    /*****************
     * Object methods
     *****************/

    public boolean equalsTo(final ContactImpl rhs) {
        // Compares the scalar fields first, then each list by count and then entry by entry in
        // index order, so the same entries in a different order are unequal. A null list and an
        // empty list both count as zero and compare equal.
        if (rhs != this) {
            if ((rhs == null) || (mId != rhs.mId) ||
                    !TextUtils.equals(mLookupKey, rhs.mLookupKey) ||
                    !TextUtils.equals(mName, rhs.mName)) {
                return false;
            }
            final int phoneNumbersCount1 = (mPhoneNumbers != null) ? mPhoneNumbers.size() : 0;
            final int phoneNumbersCount2 = (rhs.mPhoneNumbers != null) ? rhs.mPhoneNumbers.size() : 0;
            if (phoneNumbersCount1 != phoneNumbersCount2) {
                return false;
            }
            for (int i = 0; i < phoneNumbersCount1; ++i) {
                if (!ContactPhoneNumberImpl.equalsTo(mPhoneNumbers.get(i), rhs.mPhoneNumbers.get(i))) {
                    return false;
                }
            }
            final int emailsCount1 = (mEmails != null) ? mEmails.size() : 0;
            final int emailsCount2 = (rhs.mEmails != null) ? rhs.mEmails.size() : 0;
            if (emailsCount1 != emailsCount2) {
                return false;
            }
            for (int i = 0; i < emailsCount1; ++i) {
                if (!ContactEmailImpl.equalsTo(mEmails.get(i), rhs.mEmails.get(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Null-tolerant form: two nulls are equal, while a null and a non-null are not.
     */
    public static boolean equalsTo(final ContactImpl contact1, final ContactImpl contact2) {
        return (contact1 != null) ? contact1.equalsTo(contact2) : (contact2 == null);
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
        parcel.writeLong(mId);
        parcel.writeString(mLookupKey);
        parcel.writeString(mName);
        // Null lists are written as null arrays, which the Parcel constructor restores as null
        // lists. The flag is passed on to each entry's writeToParcel.
        parcel.writeParcelableArray((mPhoneNumbers != null) ? mPhoneNumbers.toArray(
                new ContactPhoneNumberImpl[mPhoneNumbers.size()]) : null, flag);
        parcel.writeParcelableArray(
                (mEmails != null) ? mEmails.toArray(new ContactEmailImpl[mEmails.size()]) : null,
                flag);
    }
}
