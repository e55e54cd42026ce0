/*
 * Base type for every call profile, serializable so a profile can be stored or passed as a whole.
 * It holds a numeric id, which stays INVALID_ID (-1) until assigned, plus a description, display
 * name and display email. Subclasses must provide duplicate and the dial-in number and URL
 * accessors.
 */
package com.telvovia.sipphone.fcccommon.model;

import android.content.Context;

import java.io.Serializable;

public abstract class CallProfile implements Serializable {

	public static final int INVALID_ID = -1;

	private static final long serialVersionUID = 2860266171620940500L;

	private int mId = INVALID_ID;
	private String mDescription = "";
	private String mDisplayName = "";
	private String mDisplayEmail = "";

	protected CallProfile() {
	}

	/**
	 * Copies the base fields for subclass copy constructors; the strings are immutable, so sharing
	 * them is enough.
	 */
	protected CallProfile(final CallProfile callProfile) {
		mId = callProfile.mId;
		mDescription = callProfile.mDescription;
		mDisplayName = callProfile.mDisplayName;
		mDisplayEmail = callProfile.mDisplayEmail;
	}

	/**
	 * Each subclass returns an independent copy of itself.
	 */
	public abstract CallProfile duplicate();

	public int getId() {
		return mId;
	}

	public void setId(final int id) {
		mId = id;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(final String description) {
		mDescription = description;
	}

	protected String getDisplayName() {
		return mDisplayName;
	}

	protected void setDisplayName(final String displayName) {
		mDisplayName = displayName;
	}

	protected String getDisplayEmail() {
		return mDisplayEmail;
	}

	protected void setDisplayEmail(final String displayEmail) {
		mDisplayEmail = displayEmail;
	}

	public abstract String getActiveDialInPhoneNumber();

	public abstract String getActiveDisplayDialInPhoneNumber();

	public abstract String getActiveDisplayDialInPhoneNumberForInvitation();

	public abstract String getActiveDialinPstnUrl(final Context context);

	public abstract String getActiveDialinSipUrl(final String sipUrl);

	public abstract String getActiveDialinPstnUrlForInvitation(final Context context);

}
