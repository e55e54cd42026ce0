/*
 * Stores a conference's audio settings as a list of typed attributes, each identified by an
 * ATTRIBUTE_ID_* constant. createFromJsonObject turns a server reply into seven attributes, the
 * typed getters look them up by id and cast them to the subclass used for that id, and assign or
 * duplicate copy them. Each attribute subclass converts a server string into a boolean, a minute
 * count or a recording mode and formats it back. The class and every attribute are Parcelable, so
 * the list can pass between Android components.
 */
package com.telvovia.sipphone.fcccommon.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.JSONUtils;
import com.telvovia.commonlib.utils.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class ConferenceAttributes implements Parcelable {

	public final static int ATTRIBUTE_ID_ENTRY_EXIT_TONES = 0;
	public final static int ATTRIBUTE_ID_ANNOUNCE_PARTICIPANTS_COUNT = 1;
	public final static int ATTRIBUTE_ID_SHOW_ALL_PARTICIPANTS = 2;
	public final static int ATTRIBUTE_ID_ASK_JOB_CODE = 3;
	public final static int ATTRIBUTE_ID_START_WAIT = 4;
	public final static int ATTRIBUTE_ID_STOP_WAIT = 5;
	public final static int ATTRIBUTE_ID_RECORDING = 6;

	/**
	 * Holds one entry per attribute in insertion order; duplicate ids are not rejected, and
	 * getAttribute returns the first match.
	 */
	private final ArrayList<AbsAttribute> mAttributes = new ArrayList<AbsAttribute>();

	public ConferenceAttributes() {
	}

	public ConferenceAttributes(final ConferenceAttributes object) {
		assign(object);
	}

	public void assign(final ConferenceAttributes object) {
		assign(object, true);
	}

	public void assign(final ConferenceAttributes object, final boolean duplicateAttributes) {
		// The self-check matters because clearing this list and then iterating the same object's
		// list would leave it empty. When duplicateAttributes is false, both objects share the
		// attribute instances, so a setter on one shows in the other.
		if (object != this) {
			mAttributes.clear();
			for (final AbsAttribute attribute : object.mAttributes) {
				addAttribute(attribute, duplicateAttributes);
			}
		}
	}

	/**
	 * Throws when "retcode" is not 0. When "audio_attrs" is missing or JSON null, every attribute
	 * gets a built-in default instead of a server value.
	 */
	public static ConferenceAttributes createFromJsonObject(final JSONObject jsonObject) throws Exception {

		final int retCode = jsonObject.getInt("retcode");
		if (retCode != 0) {
			throw new Exception("Server error code: " + retCode);
		}

		JSONObject jsonSubscription = jsonObject.getJSONObject("subscription");
		// When present, jsonSubscription is rebound to the nested "audio_attrs" object, so the
		// keys below are read from there.
		boolean hasAttributes = (jsonSubscription.has("audio_attrs") && !jsonSubscription.isNull("audio_attrs") ? true : false);
		if (hasAttributes) {
			jsonSubscription = jsonSubscription.getJSONObject("audio_attrs");
		}

		final ConferenceAttributes conferenceAttributes = new ConferenceAttributes();

		{
			final String valueStr = (hasAttributes ? JSONUtils.getString(jsonSubscription, "entry_and_exit_tone") : "off");
			final AbsAttribute attribute = new OnOffAttribute(ConferenceAttributes.ATTRIBUTE_ID_ENTRY_EXIT_TONES, valueStr);
			// Attributes built here are new objects, so they are added without a further copy.
			conferenceAttributes.addAttribute(attribute, false);
		}

		{
			final String valueStr = (hasAttributes ? JSONUtils.getString(jsonSubscription, "announce_caller_count") : "off");
			final AbsAttribute attribute = new OnOffAttribute(ConferenceAttributes.ATTRIBUTE_ID_ANNOUNCE_PARTICIPANTS_COUNT, valueStr);
			conferenceAttributes.addAttribute(attribute, false);
		}

		{
			final String valueStr = (hasAttributes ? JSONUtils.getString(jsonSubscription, "display_al") : "host");
			// Uses "all" as the on-string and "host" as the off-string, so the default "host"
			// gives a show-all value of false, and formatting gives "all" or "host" back.
			final AbsAttribute attribute = new OnOffAttribute(ConferenceAttributes.ATTRIBUTE_ID_SHOW_ALL_PARTICIPANTS, valueStr, "all", "host");
			conferenceAttributes.addAttribute(attribute, false);
		}

		{
			final String valueStr = (hasAttributes ? JSONUtils.getString(jsonSubscription, "ask_job_code") : "off");
			final AbsAttribute attribute = new OnOffAttribute(ConferenceAttributes.ATTRIBUTE_ID_ASK_JOB_CODE, valueStr);
			conferenceAttributes.addAttribute(attribute, false);
		}

		{
			final String valueStr = (hasAttributes ? JSONUtils.getString(jsonSubscription, "wait_for_host") : "off");
			// A time string such as "15m" loses its last character and parses to 15; the default
			// "off" fails to parse and gives 0.
			final AbsAttribute attribute = new TimeAttribute(ConferenceAttributes.ATTRIBUTE_ID_START_WAIT, valueStr);
			conferenceAttributes.addAttribute(attribute, false);
		}

		{
			// The default "on" also fails to parse as minutes, so with no server attributes the
			// stop-wait time is 0.
			final String valueStr = (hasAttributes ? JSONUtils.getString(jsonSubscription, "continue_without_host") : "on");
			final AbsAttribute attribute = new TimeAttribute(ConferenceAttributes.ATTRIBUTE_ID_STOP_WAIT, valueStr);
			conferenceAttributes.addAttribute(attribute, false);
		}

		{
			final String valueStr = (hasAttributes ? JSONUtils.getString(jsonSubscription, "conference_recording") : "off");
			final AbsAttribute attribute = new RecordingAttribute(ConferenceAttributes.ATTRIBUTE_ID_RECORDING, valueStr);
			conferenceAttributes.addAttribute(attribute, false);
		}

		return conferenceAttributes;
	}

	public ConferenceAttributes duplicate() {
		return new ConferenceAttributes(this);
	}

	/**
	 * Adds a copy, so later changes to the caller's attribute do not affect this set.
	 */
	public void addAttribute(final AbsAttribute attribute) {
		addAttribute(attribute, true);
	}

	private void addAttribute(final AbsAttribute attribute, final boolean duplicate) {
		mAttributes.add(duplicate ? attribute.duplicate() : attribute);
	}

	public boolean isEmpty() {
		return mAttributes.isEmpty();
	}

	public AbsAttribute getAttribute(final int attributeId) {
		for (final AbsAttribute attribute : mAttributes) {
			if (attribute.getAttributeId() == attributeId) {
				return attribute;
			}
		}
		return null;
	}

	/**
	 * Each typed getter assumes the attribute stored under its id is of the matching subclass, as
	 * createFromJsonObject builds it, and throws ClassCastException otherwise. A missing attribute
	 * gives false, 0 or RECORDING_OFF.
	 */
	public boolean getEntryExitTonesAttributeValue() {
		final AbsAttribute attribute = getAttribute(ATTRIBUTE_ID_ENTRY_EXIT_TONES);
		return (attribute != null ? ((OnOffAttribute) attribute).isOn() : false);
	}

	public boolean getAnnounceParticipantsCountAttributeValue() {
		final AbsAttribute attribute = getAttribute(ATTRIBUTE_ID_ANNOUNCE_PARTICIPANTS_COUNT);
		return (attribute != null ? ((OnOffAttribute) attribute).isOn() : false);
	}

	public boolean getShowAllParticipantsAttributeValue() {
		final AbsAttribute attribute = getAttribute(ATTRIBUTE_ID_SHOW_ALL_PARTICIPANTS);
		return (attribute != null ? ((OnOffAttribute) attribute).isOn() : false);
	}

	public boolean getAskJobCodeAttributeValue() {
		final AbsAttribute attribute = getAttribute(ATTRIBUTE_ID_ASK_JOB_CODE);
		return (attribute != null ? ((OnOffAttribute) attribute).isOn() : false);
	}

	public int getStartWaitAttributeValue() {
		final AbsAttribute attribute = getAttribute(ATTRIBUTE_ID_START_WAIT);
		return (attribute != null ? ((TimeAttribute) attribute).getTime() : 0);
	}

	public int getStopWaitAttributeValue() {
		final AbsAttribute attribute = getAttribute(ATTRIBUTE_ID_STOP_WAIT);
		return (attribute != null ? ((TimeAttribute) attribute).getTime() : 0);
	}

	public int getRecordingAttributeValue() {
		final AbsAttribute attribute = getAttribute(ATTRIBUTE_ID_RECORDING);
		return (attribute != null ? ((RecordingAttribute) attribute).getValue() : RecordingAttribute.RECORDING_OFF);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// writeParcelableArray records each element's class, so the reader can rebuild the right
		// subclass through that subclass's CREATOR.
		dest.writeParcelableArray(mAttributes.toArray(new AbsAttribute[mAttributes.size()]), flags);
	}

	/**
	 * The class loader lets readParcelableArray find the attribute subclasses. Each attribute read
	 * is added through the public addAttribute and so is copied once more.
	 */
	private ConferenceAttributes(Parcel parcel) {
		final Parcelable[] attributes = parcel.readParcelableArray(AbsAttribute.class.getClassLoader());
		for (final Parcelable attribute : attributes) {
			addAttribute((AbsAttribute) attribute);
		}
	}

	public static final Parcelable.Creator<ConferenceAttributes> CREATOR = new Parcelable.Creator<ConferenceAttributes>() {

		public ConferenceAttributes createFromParcel(Parcel parcel) {
			return new ConferenceAttributes(parcel);
		}

		public ConferenceAttributes[] newArray(int size) {
			return new ConferenceAttributes[size];
		}
	};

	/**
	 * Base for one setting: only the id is stored here, and subclasses add the value and how it
	 * converts to and from the server's strings.
	 */
	public static abstract class AbsAttribute implements Parcelable {

		private int mAttributeId = 0;

		public AbsAttribute() {
		}

		public AbsAttribute(final int attributeId) {
			mAttributeId = attributeId;
		}

		public AbsAttribute(final AbsAttribute attribute) {
			mAttributeId = attribute.mAttributeId;
		}

		public int getAttributeId() {
			return mAttributeId;
		}

		public abstract AbsAttribute duplicate();

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Writes the id first; each subclass's Parcel constructor reads it back through
		 * super(parcel) before its own fields, so the write and read order must match.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mAttributeId);
		}

		protected AbsAttribute(Parcel parcel) {
			mAttributeId = parcel.readInt();
		}
	}

	public static class TimeAttribute extends AbsAttribute {

		/**
		 * Minutes; 0 means off.
		 */
		private int mTime = 0;

		public TimeAttribute() {
		}

		public TimeAttribute(final int attributeId, final int time) {
			super(attributeId);
			mTime = time;
		}

		public TimeAttribute(final TimeAttribute attribute) {
			super(attribute);
			mTime = attribute.mTime;
		}

		public TimeAttribute(final int attributeId, final String value) {
			this(attributeId, timeValueToInt(value));
		}

		@Override
		public AbsAttribute duplicate() {
			return new TimeAttribute(this);
		}

		/**
		 * Drops the last character and parses the rest, then clamps negatives to 0. For example,
		 * "-5m" gives 0. A null, empty or non-numeric value fails inside the try and gives 0.
		 */
		private static int timeValueToInt(final String value) {
			int res = 0;
			try {
				res = Integer.parseInt(value.substring(0, value.length() - 1));
				res = Math.max(res, 0);
			} catch (final Exception ignored) {
			}
			return res;
		}

		/**
		 * Formats the minutes back into the server form, for example 15 becomes "15m"; a value of
		 * 0 or less returns the caller's off-string.
		 */
		public String getAttributeValue(final String offValue) {
			return (mTime > 0 ? String.valueOf(mTime) + "m" : offValue);
		}

		public int getTime() {
			return mTime;
		}

		public void setTime(int time) {
			mTime = time;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(mTime);
		}

		protected TimeAttribute(Parcel parcel) {
			super(parcel);
			mTime = parcel.readInt();
		}

		public static final Parcelable.Creator<TimeAttribute> CREATOR = new Parcelable.Creator<TimeAttribute>() {

			public TimeAttribute createFromParcel(Parcel parcel) {
				return new TimeAttribute(parcel);
			}

			public TimeAttribute[] newArray(int size) {
				return new TimeAttribute[size];
			}
		};
	}

	public static class OnOffAttribute extends AbsAttribute {

		private boolean mIsOn = false;
		/**
		 * Strings returned by getAttributeValue; they also decide which input strings count as on.
		 */
		private String mOnValue = "on";
		private String mOffValue = "off";

		public OnOffAttribute() {
		}

		public OnOffAttribute(final int attributeId, final boolean isOn) {
			super(attributeId);
			mIsOn = isOn;
		}

		public OnOffAttribute(final int attributeId, final boolean isOn, final String onValue, final String offValue) {
			super(attributeId);
			mIsOn = isOn;
			mOnValue = onValue;
			mOffValue = offValue;
		}

		public OnOffAttribute(final OnOffAttribute attribute) {
			super(attribute);
			mIsOn = attribute.mIsOn;
			mOnValue = attribute.mOnValue;
			mOffValue = attribute.mOffValue;
		}

		/**
		 * Matches "on" without regard to case, so "ON" is on and any other value, including null,
		 * is off.
		 */
		public OnOffAttribute(final int attributeId, final String value) {
			this(attributeId, "on".equalsIgnoreCase(value));
		}

		/**
		 * On only when the value equals onValue ignoring case; any other value, such as an unknown
		 * one, counts as off.
		 */
		public OnOffAttribute(final int attributeId, final String value, final String onValue, final String offValue) {
			this(attributeId, TextUtils.equalsIgnoreCase(onValue, value), onValue, offValue);
		}

		@Override
		public AbsAttribute duplicate() {
			return new OnOffAttribute(this);
		}

		public String getAttributeValue() {
			return (mIsOn ? mOnValue : mOffValue);
		}

		public boolean isOn() {
			return mIsOn;
		}

		public void setIsOn(boolean isOn) {
			mIsOn = isOn;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			// The flag is written as a single byte, 1 or 0, and read back as non-zero.
			dest.writeByte((byte) (mIsOn ? 1 : 0));
			dest.writeString(mOnValue);
			dest.writeString(mOffValue);
		}

		protected OnOffAttribute(Parcel parcel) {
			super(parcel);
			mIsOn = (parcel.readByte() != 0);
			mOnValue = parcel.readString();
			mOffValue = parcel.readString();
		}

		public static final Parcelable.Creator<OnOffAttribute> CREATOR = new Parcelable.Creator<OnOffAttribute>() {

			public OnOffAttribute createFromParcel(Parcel parcel) {
				return new OnOffAttribute(parcel);
			}

			public OnOffAttribute[] newArray(int size) {
				return new OnOffAttribute[size];
			}
		};
	}

	public static class RecordingAttribute extends AbsAttribute {

		public static final int RECORDING_OFF = 0;
		public static final int RECORDING_ON = 1;
		public static final int RECORDING_AUTO = 2;

		private int mValue = RECORDING_OFF;

		public RecordingAttribute() {
		}

		public RecordingAttribute(final int attributeId, final int value) {
			super(attributeId);
			mValue = value;
		}

		public RecordingAttribute(final RecordingAttribute attribute) {
			super(attribute);
			mValue = attribute.mValue;
		}

		/**
		 * "on" and "auto" are matched without regard to case; every other string, including null,
		 * maps to RECORDING_OFF.
		 */
		public RecordingAttribute(final int attributeId, final String value) {
			super(attributeId);
			if (TextUtils.equalsIgnoreCase("on", value)) {
				mValue = RECORDING_ON;
			} else if (TextUtils.equalsIgnoreCase("auto", value)) {
				mValue = RECORDING_AUTO;
			} else {
				mValue = RECORDING_OFF;
			}
		}

		@Override
		public AbsAttribute duplicate() {
			return new RecordingAttribute(this);
		}

		/**
		 * Maps the mode back to the server string; a value outside the three constants reaches
		 * Assert.ASSERT() while result still holds "off".
		 */
		public String getAttributeValue() {
			String result = "off";
			switch (mValue) {
			case RECORDING_ON:
				result = "on";
				break;

			case RECORDING_AUTO:
				result = "auto";
				break;

			case RECORDING_OFF:
				result = "off";
				break;

			default:
				Assert.ASSERT();
				break;
			}
			return result;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Stores any int without checking it against the three RECORDING_* constants.
		 */
		public void setValue(int value) {
			mValue = value;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(mValue);
		}

		protected RecordingAttribute(Parcel parcel) {
			super(parcel);
			mValue = parcel.readInt();
		}

		public static final Parcelable.Creator<RecordingAttribute> CREATOR = new Parcelable.Creator<RecordingAttribute>() {

			public RecordingAttribute createFromParcel(Parcel parcel) {
				return new RecordingAttribute(parcel);
			}

			public RecordingAttribute[] newArray(int size) {
				return new RecordingAttribute[size];
			}
		};
	}
}
