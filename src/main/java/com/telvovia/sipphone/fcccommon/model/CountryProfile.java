/*
 * Describes one country's conference dial-in entry: an id whose ISO part follows ISO_DELIMITER, a
 * server-supplied country name, and a conference number with an optional preformatted display
 * form. getCountryIsoCode feeds three things: the localized name lookup, the country prefix of the
 * dialer number, and the sort key of createDefaultComparator. That comparator lists the United
 * States first and the rest by localized name. The code here never sets or copies the deprecated
 * playback fields.
 */
package com.telvovia.sipphone.fcccommon.model;

import android.content.Context;
import android.text.TextUtils;

import com.telvovia.commonlib.utils.CountryCode;
import com.telvovia.commonlib.utils.PhoneNumberUtils;

import java.io.Serializable;
import java.util.Comparator;

public class CountryProfile implements Serializable {
    public static final String US_COUNTRY_NAME = "United States";
    public static final String US_ISO_CODE = "US";

    public static final int FLAG_TYPE_ROUND = 0;
    public static final int FLAG_TYPE_WAVE = 1;

    public static final String ISO_DELIMITER = ":";

    private static final long serialVersionUID = 3063993241816472275L;

    // Country id; the ISO code is the part after ISO_DELIMITER, if any.
    private String mCountryId = null;
    // Actual country name
    private String mCountry = null;
    /**
     * Normalized number used for dialing, while mDisplayConferenceNumber holds the server's
     * preformatted text for showing to users.
     */
    private String mConferenceNumber = null;
    private String mDisplayConferenceNumber = null;
    @Deprecated
    private String mPlaybackNumber = null;
    @Deprecated
    private String mDisplayPlaybackNumber = null;

    public CountryProfile() {}

    public CountryProfile(CountryProfile src) {
        mCountryId = src.mCountryId;
        mCountry = src.mCountry;
        mConferenceNumber = src.mConferenceNumber;
        mDisplayConferenceNumber = src.mDisplayConferenceNumber;
    }

    public String getCountryId() {
        return mCountryId;
    }

    /**
     * @return Returns actual part of ISO code or empty string if {@link #mCountryId} is null or empty string.
     */
    public String getCountryIsoCode() {
        String result = "";
        if (!TextUtils.isEmpty(mCountryId)) {
            // Only the first delimiter counts: "1:US" gives "US", "US" gives "US", and "a:b:c"
            // gives "b:c".
            final int pos = mCountryId.indexOf(ISO_DELIMITER);
            result = (pos != -1 ? mCountryId.substring(pos + ISO_DELIMITER.length()) : mCountryId);
        }
        return result;
    }

    public String getCountry() {
        return mCountry;
    }

    /**
     * Never returns null, because it falls back to the server name and then to "". The comparator
     * relies on this when it calls trim.
     */
    public String getCountryInCurrentLocale(Context context) {
        String result = CountryCode.getCountryNameFromResource(context, getCountryIsoCode());
        if (TextUtils.isEmpty(result)) {
            result = (!TextUtils.isEmpty(mCountry) ? mCountry : "");
        }
        return result;
    }

    public String getConferenceNumber() {
        return mConferenceNumber;
    }

    public String getDisplayConferenceNumber() {
        return mDisplayConferenceNumber;
    }

    /**
     * Prefers the server's display string and formats the raw conference number only when that
     * string is null or empty.
     */
    public String getDisplayConferenceNumberEx() {
        return (TextUtils.isEmpty(mDisplayConferenceNumber) ?
                PhoneNumberUtils.format(
                        mConferenceNumber,
                        null,
                        false) :
                mDisplayConferenceNumber);
    }

    public void setCountryId(String countryId) {
        mCountryId = countryId;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public void setConferenceNumber(String conferenceNumber) {
        mConferenceNumber = conferenceNumber;
    }

    public void setDisplayConferenceNumber(String conferenceNumber) {
        mDisplayConferenceNumber = conferenceNumber;
    }

    /**
     * Builds an international number before formatting, so 2125550100 in a US profile becomes
     * +12125550100.
     */
    public String getConferenceNumberForDialer() {
        String phoneNumber = PhoneNumberUtils.uniform(
                mConferenceNumber,
                PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER);

        // Numbers that already start with "+", and those shorter than ten characters, pass on
        // unchanged. Ten-character numbers get "+1" for the United States and just "+" elsewhere,
        // and longer ones get just "+".
        if (!TextUtils.isEmpty(phoneNumber) && !phoneNumber.startsWith("+")) {
            if (phoneNumber.length() == 10) {
                if (US_ISO_CODE.equalsIgnoreCase(getCountryIsoCode())) {
                    phoneNumber = "+1" + phoneNumber;
                } else {
                    phoneNumber = "+" + phoneNumber;
                }
            } else if (phoneNumber.length() > 10) {
                phoneNumber = "+" + phoneNumber;
            }
        }

        return PhoneNumberUtils.format(
                PhoneNumberUtils.extractAndFormatNationalPhoneNumber(
                        phoneNumber,
                        null,
                        false),
                null,
                false);
    }

    public static Comparator<CountryProfile> createDefaultComparator(Context context) {
        // Keeps only the application context, so the returned comparator does not hold on to the
        // caller's context.
        final Context appContext = context.getApplicationContext();
        return new Comparator<CountryProfile>() {

            @Override
            public int compare(CountryProfile lhs, CountryProfile rhs) {
                final String lCountryId = lhs.getCountryIsoCode();
                String lSortKey = lhs.getCountryInCurrentLocale(appContext);
                // Appending the full id keeps countries with the same localized name in a fixed
                // order. A null id is appended as the text "null".
                lSortKey = lSortKey.trim() + lhs.getCountryId();
                if (US_ISO_CODE.equalsIgnoreCase(lCountryId)) {
                    // '!' sorts below digits and letters in String.compareTo, so the United States
                    // comes before every profile whose key does not start with a lower character.
                    lSortKey = '!' + lSortKey;
                }

                final String rCountryId = rhs.getCountryIsoCode();
                String rSortKey = rhs.getCountryInCurrentLocale(appContext);
                rSortKey = rSortKey.trim() + rhs.getCountryId();
                if (US_ISO_CODE.equalsIgnoreCase(rCountryId)) {
                    rSortKey = '!' + rSortKey;
                }

                // A case-sensitive comparison of UTF-16 code units, not a locale-aware collation.
                return lSortKey.compareTo(rSortKey);
            }
        };
    }
}
