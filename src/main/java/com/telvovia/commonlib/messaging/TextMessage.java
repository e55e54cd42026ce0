/*
 * Holds one outgoing text message: a 64-bit id, the text, the recipient number as given, its
 * uniform form and an optional name. It can cross process boundaries in two ways: as an Android
 * Parcel with no version marker, or through the library's serializable streams, where a leading
 * format byte guards the layout. Both formats write the five fields in one fixed order, and each
 * reader expects exactly that order. The three-argument constructor fills the id and the uniform
 * number that isValid requires. The no-argument one leaves the id at 0, so the message stays
 * invalid until assign or readFromStream fills it.
 */
package com.telvovia.commonlib.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvovia.commonlib.io.SerializableInputStream;
import com.telvovia.commonlib.io.SerializableItf;
import com.telvovia.commonlib.io.SerializableOutputStream;
import com.telvovia.commonlib.utils.PhoneNumberUtils;
import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.commonlib.utils.Uuid;

import java.io.IOException;

public class TextMessage implements SerializableItf, Parcelable {

	/**
	 * Written first by writeToStream and checked by readFromStream; a new layout needs a new value
	 * here and a new case in that switch.
	 */
	private static final byte SERIALIZABLE_FORMAT_VERSION_1 = 1;

    /**
     * Both creation paths go through the private Parcel constructor; the single-argument form
     * passes a null class loader, and that constructor does not use the loader.
     */
    public static final ClassLoaderCreator<TextMessage> CREATOR = new ClassLoaderCreator<TextMessage>() {
        @Override
		public TextMessage createFromParcel(Parcel source, ClassLoader loader) {
        	return new TextMessage(source, loader);
        }

        @Override
		public TextMessage createFromParcel(Parcel source) {
        	return createFromParcel(source, null);
        }

        @Override
        public TextMessage[] newArray(int size) {
            return new TextMessage[size];
        }
    };

	private long mUuid = 0;
	private String mText = null;
	private String mRecipientNumber = null;
	private String mRecipientUniformNumber = null;
	private String mRecipientName = null;

	public TextMessage() {
    }

	/**
	 * Reads in exactly the order writeToParcel writes: long id, then text, number, uniform number,
	 * name. Reordering one side alone shifts every later field.
	 */
	private TextMessage(Parcel parcel, ClassLoader classLoader) {
    	mUuid = parcel.readLong();
    	mText = parcel.readString();
    	mRecipientNumber = parcel.readString();
    	mRecipientUniformNumber = parcel.readString();
    	mRecipientName = parcel.readString();
	}

	/**
	 * With a null argument the copy keeps the defaults, so its id is 0 and isValid returns false.
	 */
	public TextMessage(final TextMessage message) {
		assign(message);
    }

	public TextMessage(final String text,
			final String recipientPhoneNumber,
			final String recipientName) {
		mUuid = Uuid.genLongUuid();
		mText = text;
		mRecipientNumber = recipientPhoneNumber;
		// The uniform number is computed once here from the given number with the base-number
		// rule; it is this form that doSendTextMessage dials and that isValid also requires to be
		// non-empty.
		mRecipientUniformNumber = PhoneNumberUtils.uniform(mRecipientNumber, PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER);
		mRecipientName = recipientName;
	}

    /**
     * Copies all five fields including the id, so afterwards equalsTo reports the two messages as
     * equal; a null source leaves this message unchanged.
     */
    public void assign(final TextMessage message) {
		if (null != message) {
			mUuid = message.mUuid;
			mText = message.mText;
			mRecipientNumber = message.mRecipientNumber;
			mRecipientUniformNumber = message.mRecipientUniformNumber;			
			mRecipientName = message.mRecipientName;
		}
	}

	public TextMessage duplicate() {
		return new TextMessage(this);
	}

    public long getUuid() {
    	return mUuid;
    }

    public String getText() {
		return mText;
	}

    public String getRecipientPhoneNumber() {
        return mRecipientNumber;
    }

    public String getRecipientUniformPhoneNumber() {
    	return mRecipientUniformNumber;
    }

    public String getRecipientName() {
		return mRecipientName;
	}

    /**
     * A message is sendable only with a non-zero id and non-empty text, number and uniform number;
     * the name may be null or empty.
     */
    public boolean isValid() {
        return (0 != mUuid)
                && !TextUtils.isEmpty(mText)
                && !TextUtils.isEmpty(mRecipientNumber)
                && !TextUtils.isEmpty(mRecipientUniformNumber);
    }

    /**
     * Field-by-field comparison; equals is not overridden, so hash-based collections still compare
     * TextMessage objects by identity.
     */
    public boolean equalsTo(final TextMessage message) {
        return ((null != message)
                && (mUuid == message.mUuid)
                && TextUtils.equals(mText, message.mText)
                && TextUtils.equals(mRecipientNumber, message.mRecipientNumber)
                && TextUtils.equals(mRecipientUniformNumber, message.mRecipientUniformNumber)
                && TextUtils.equals(mRecipientName, message.mRecipientName)
        );
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToStream(SerializableOutputStream ostream) throws IOException {
		ostream.writeByte(SERIALIZABLE_FORMAT_VERSION_1);
		ostream.writeLong(mUuid);
		ostream.writeString(mText);
		ostream.writeString(mRecipientNumber);
		ostream.writeString(mRecipientUniformNumber);
		ostream.writeString(mRecipientName);
	}

	@Override
	public void readFromStream(SerializableInputStream istream) throws IOException {
		// An unknown version byte throws before any field is assigned, so the object keeps its
		// previous values.
		final byte version = istream.readByte();
		switch (version) {
		case SERIALIZABLE_FORMAT_VERSION_1:
			mUuid = istream.readLong();
			mText = istream.readString();
			mRecipientNumber = istream.readString();
			mRecipientUniformNumber = istream.readString();
			mRecipientName = istream.readString();
			break;
		default:
			throw new IOException("Unsupported version: " + version);
		}
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(mUuid);
		parcel.writeString(mText);
		parcel.writeString(mRecipientNumber);
		parcel.writeString(mRecipientUniformNumber);
		parcel.writeString(mRecipientName);
	}
		
}
