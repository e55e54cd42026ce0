/*
 * Holds the account data for a profile tied to an online account: identity strings, a home country
 * profile, an optional list of country profiles, the id of the country currently chosen, a
 * calling-privacy flag and a sign-up time. Dial-in numbers and PSTN URLs are resolved through
 * getActiveCountryProfile, which picks the chosen country from the list or falls back to the home
 * profile. updateCountries and setCountries keep mActiveCountryId consistent with whatever list is
 * installed. Subclasses supply the URL formatting for a given country profile.
 */
package com.telvovia.sipphone.fcccommon.model;

import android.content.Context;
import android.text.TextUtils;

public abstract class AbsOnlineCallProfile extends CallProfile {

	/**
	 * Values for mCallingPrivacy; the field's default of 0 is the same as
	 * CALLING_PRIVACY_ALLOW_SEND_IDENTITY.
	 */
	public static final int CALLING_PRIVACY_ALLOW_SEND_IDENTITY = 0;
	public static final int CALLING_PRIVACY_DONT_ALLOW_SEND_IDENTITY = 1;

	private static final long serialVersionUID = -4140878909649764743L;

	protected String mOnlineId = "";
	protected String mCustomerServiceNumber = "";
	protected String mName = "";
	protected String mEmail = "";
	protected String mLanguageId = "";
	protected String mLanguage = "";
	/**
	 * Home country profile, non-null from construction; it is replaced with copies and never
	 * shared with a caller's object.
	 */
	protected CountryProfile mCountryProfile = new CountryProfile();
	protected Countries mCountries = null;
	/**
	 * Starts as null; setCountries turns it into "" when the id is not in the installed list, and
	 * getActiveCountryProfile treats both null and "" as "use the home profile".
	 */
	protected String mActiveCountryId = null;
	protected int mCallingPrivacy = 0;
	protected long mSignupTime = 0;

	public AbsOnlineCallProfile() {
	}

	/**
	 * Country data is deep-copied here, so editing the copy's country list or home profile does
	 * not touch the source; mCountries stays null when the source has none.
	 */
	public AbsOnlineCallProfile(final AbsOnlineCallProfile callProfile) {
		super(callProfile);
		mOnlineId = callProfile.mOnlineId;
		mCustomerServiceNumber = callProfile.mCustomerServiceNumber;
		mName = callProfile.mName;
		mEmail = callProfile.mEmail;
		mLanguageId = callProfile.mLanguageId;
		mLanguage = callProfile.mLanguage;
		mCountryProfile = new CountryProfile(callProfile.mCountryProfile);
		mCountries = (callProfile.mCountries != null ? new Countries(callProfile.mCountries) : null);
		mActiveCountryId = callProfile.mActiveCountryId;
		mCallingPrivacy = callProfile.mCallingPrivacy;
		mSignupTime = callProfile.mSignupTime;
	}

	/**
	 * Copies the shared fields from an OnlineCallProfile, but resets calling privacy to
	 * allow-identity and the sign-up time to 0 instead of copying them.
	 */
	public AbsOnlineCallProfile(final OnlineCallProfile callProfile) {
		super(callProfile);
		mOnlineId = callProfile.mOnlineId;
		mCustomerServiceNumber = callProfile.mCustomerServiceNumber;
		mName = callProfile.mName;
		mEmail = callProfile.mEmail;
		mLanguageId = callProfile.mLanguageId;
		mLanguage = callProfile.mLanguage;
		mCountryProfile = new CountryProfile(callProfile.mCountryProfile);
		mCountries = (callProfile.mCountries != null ? new Countries(callProfile.mCountries) : null);
		mActiveCountryId = callProfile.mActiveCountryId;
		mCallingPrivacy = CALLING_PRIVACY_ALLOW_SEND_IDENTITY;
		mSignupTime = 0;
	}

	/**
	 * Does nothing for an empty list; otherwise installs the list and re-picks the home profile in
	 * this order: same id as the current home profile, then the first with ISO code "us", then
	 * index 0. For example, if the home id "7" is absent and no "us" entry exists, the first
	 * profile is copied and its id becomes the active id.
	 */
	protected void updateCountries(final Countries countries) {
		if (countries.getCountryProfilesCount() > 0) {
			setCountries(countries);
			CountryProfile countryProfile = countries.getCountryProfileById(mCountryProfile.getCountryId());
			if (countryProfile == null) {
				countryProfile = countries.getFirstCountryProfileByCountryIsoCode("us");
			}
			if (countryProfile == null && countries.getCountryProfilesCount() > 0) {
				countryProfile = countries.getCountryProfile(0);
			}
			if (countryProfile != null) {
				mCountryProfile = new CountryProfile(countryProfile);
				mActiveCountryId = mCountryProfile.getCountryId();
			}
		}
	}

	public String getOnlineId() {
		return mOnlineId;
	}

	public String getName() {
		return mName;
	}

	public void setName(final String name) {
		mName = name;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(final String email) {
		mEmail = email;
	}

	public CountryProfile getCountryProfile() {
		return mCountryProfile;
	}

	public Countries getCountries() {
		return mCountries;
	}

	public boolean hasCountries() {
		return (mCountries != null && mCountries.getCountryProfilesCount() > 0);
	}

	public boolean hasOnlineId() {
		return (!TextUtils.isEmpty(mOnlineId));
	}

	/**
	 * countries must be non-null because the loop reads its count. The active id survives only if
	 * some profile in the new list has exactly that id; otherwise it becomes "", so a null active
	 * id is also cleared unless a profile has a null id.
	 */
	public void setCountries(final Countries countries) {
		mCountries = countries;
		boolean foundActive = false;
		for (int i = 0; i < mCountries.getCountryProfilesCount(); i++) {
			final CountryProfile countryProfile = mCountries.getCountryProfile(i);
			if (TextUtils.equals(mActiveCountryId, countryProfile.getCountryId())) {
				foundActive = true;
				break;
			}
		}
		if (!foundActive) {
			mActiveCountryId = "";
		}
	}

	public String getActiveCountryId() {
		return mActiveCountryId;
	}

	public void setActiveCountryId(final String activeCountryId) {
		mActiveCountryId = activeCountryId;
	}

	public int getCallingPrivacy() {
		return mCallingPrivacy;
	}

	public void setCallingPrivacy(final int callingPrivacy) {
		mCallingPrivacy = callingPrivacy;
	}

	public long getSignupTime() {
		return mSignupTime;
	}

	public void setSignupTime(final long signupTime) {
		mSignupTime = signupTime;
	}

	/**
	 * Overwrites the identity strings and country data with copies from the server profile;
	 * mActiveCountryId, mCallingPrivacy, mSignupTime and the CallProfile base fields are left as
	 * they were.
	 */
	public void updateFromServer(final AbsOnlineCallProfile serverCallProfile) {
		mOnlineId = serverCallProfile.mOnlineId;
		mCustomerServiceNumber = serverCallProfile.mCustomerServiceNumber;
		mName = serverCallProfile.mName;
		mEmail = serverCallProfile.mEmail;
		mLanguageId = serverCallProfile.mLanguageId;
		mLanguage = serverCallProfile.mLanguage;
		mCountryProfile = new CountryProfile(serverCallProfile.mCountryProfile);
		mCountries = new Countries(serverCallProfile.mCountries);
	}

	/**
	 * The list is searched only when an active id is set, a list exists and the id differs from
	 * the home profile's id. If no list entry matches, the home profile is returned. A match is
	 * returned as the list's own object, not as a copy.
	 */
	public CountryProfile getActiveCountryProfile() {
		CountryProfile countryProfile = mCountryProfile;
		if (!TextUtils.isEmpty(mActiveCountryId) && mCountries != null
				&& !TextUtils.equals(mActiveCountryId, mCountryProfile.getCountryId())) {
			for (int i = 0; i < mCountries.getCountryProfilesCount(); i++) {
				final CountryProfile tmpCountryProfile = mCountries.getCountryProfile(i);
				if (TextUtils.equals(mActiveCountryId, tmpCountryProfile.getCountryId())) {
					countryProfile = tmpCountryProfile;
					break;
				}
			}
		}
		return countryProfile;
	}

	@Override
	public String getActiveDialInPhoneNumber() {
		final CountryProfile countryProfile = getActiveCountryProfile();
		// Falls back to "" when no country profile can be resolved.
		return (countryProfile != null ? getActiveCountryProfile().getConferenceNumber() : "");
	}

	@Override
	public String getActiveDisplayDialInPhoneNumber() {
		final CountryProfile countryProfile = getActiveCountryProfile();
		return (countryProfile != null ? getActiveCountryProfile().getDisplayConferenceNumberEx() : "");
	}

	@Override
	public String getActiveDisplayDialInPhoneNumberForInvitation() {
		// Invitations show the same number as getActiveDisplayDialInPhoneNumber.
		return getActiveDisplayDialInPhoneNumber();
	}

	@Override
	public String getActiveDialinPstnUrl(final Context context) {
		final CountryProfile countryProfile = getActiveCountryProfile();
		return (countryProfile != null ? getActiveDialinPstnUrl(context, countryProfile) : "");
	}

	@Override
	public String getActiveDialinPstnUrlForInvitation(final Context context) {
		final CountryProfile countryProfile = getActiveCountryProfile();
		return getActiveDialinPstnUrlForInvitation(context, countryProfile);
	}

	/**
	 * Builds the PSTN dial-in URL for the given country profile; getActiveDialinPstnUrl calls it
	 * only with a non-null profile.
	 */
	public abstract String getActiveDialinPstnUrl(final Context context,
			final CountryProfile countryProfile);

	public abstract String getActiveDialinPstnUrlForInvitation(final Context context,
			final CountryProfile countryProfile);
}
