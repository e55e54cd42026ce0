/*
 * Holds the dial-in country profiles for a conference subscription and builds them from one of two
 * server JSON layouts. createFromFCC1JsonObject yields a single United States profile, while
 * createFromFCC2JsonObject yields one profile per usable toll-number entry. Only these factories
 * add profiles, through addCountryProfile. Callers then read the profiles by position or look one
 * up by ISO code or by full id. The copy constructor copies each profile through the
 * CountryProfile copy constructor, so the copy shares no profile objects with the source.
 */
package com.telvovia.sipphone.fcccommon.model;

import com.telvovia.commonlib.utils.JSONUtils;
import com.telvovia.commonlib.utils.PhoneNumberUtils;
import com.telvovia.commonlib.utils.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Countries implements Serializable {
    private static final long serialVersionUID = -4868105730915061936L;

    /**
     * Kept in the order the factory added the entries, and the lookups below return the first
     * match in this order.
     */
    private List<CountryProfile> mCountryProfiles = new ArrayList<CountryProfile>();

    public Countries() {}

    /**
     * Copies only what the CountryProfile copy constructor copies: the id, the name and both
     * conference numbers.
     */
    public Countries(Countries src) {
        for (CountryProfile countryProfile : src.mCountryProfiles) {
            final CountryProfile dst = new CountryProfile(countryProfile);
            mCountryProfiles.add(dst);
        }
    }

    /**
     * Both "dial-in-numbers" and "playback-numbers" must be present as objects, or getJSONObject
     * throws. The result always holds exactly one United States profile.
     */
    public static Countries createFromFCC1JsonObject(JSONObject jsonObject) throws Exception {
        final Countries countries = new Countries();

        final JSONObject dialinJSONObject = jsonObject.getJSONObject("dial-in-numbers");
        // Fails when the playback section is missing
        jsonObject.getJSONObject("playback-numbers");

        final CountryProfile countryProfile = new CountryProfile();
        countryProfile.setCountryId(CountryProfile.US_ISO_CODE);
        countryProfile.setCountry(CountryProfile.US_COUNTRY_NAME);

        // An empty dial-in object leaves the conference number null instead of failing.
        if (dialinJSONObject.length() > 0) {
            countryProfile.setConferenceNumber(
                    PhoneNumberUtils.uniform(
                            JSONUtils.getString(dialinJSONObject, "number"),
                            PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER));
        }

        countries.addCountryProfile(countryProfile);

        return countries;
    }

    /**
     * A non-zero "retcode" throws before anything is parsed. A missing or null "toll_numbers"
     * gives an empty list, not an error.
     */
    public static Countries createFromFCC2JsonObject(JSONObject jsonObject) throws Exception {
        final int retCode = jsonObject.getInt("retcode");
        if (retCode != 0) {
            throw new Exception("Server error code: " + retCode);
        }

        final JSONObject subscriptionJSONObject = jsonObject.getJSONObject("subscription");

        final Countries countries = new Countries();

        if (subscriptionJSONObject.has("toll_numbers")
                && !subscriptionJSONObject.isNull("toll_numbers")) {
            final JSONArray tollNumbers = subscriptionJSONObject.getJSONArray("toll_numbers");
            for (int index = 0; index < tollNumbers.length(); ++index) {
                // Null array entries are skipped, so one null element does not abort the whole
                // list.
                if (tollNumbers.isNull(index)) {
                    continue;
                }

                final JSONObject tollNumber = tollNumbers.getJSONObject(index);

                final CountryProfile countryProfile = new CountryProfile();
                countryProfile.setCountryId(JSONUtils.getString(tollNumber, "country_code"));
                countryProfile.setCountry(JSONUtils.getString(tollNumber, "country_name"));
                countryProfile.setDisplayConferenceNumber(
                        JSONUtils.getString(tollNumber, "international_format"));
                countryProfile.setConferenceNumber(PhoneNumberUtils.uniform(
                        JSONUtils.getString(tollNumber, "dial_in_number"),
                        PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER));

                final String conferenceNumber = countryProfile.getConferenceNumber();
                // Entries whose normalized dial-in number is null, empty or only whitespace are
                // dropped, so each kept profile has a number to dial.
                if (TextUtils.isEmpty(TextUtils.notNull(conferenceNumber).trim())) {
                    continue;
                }

                countries.addCountryProfile(countryProfile);
            }
        }

        return countries;
    }

    public int getCountryProfilesCount() {
        return mCountryProfiles.size();
    }

    public CountryProfile getCountryProfile(int itemIndex) {
        return mCountryProfiles.get(itemIndex);
    }

    /**
     * Returns the live list, so changes made through it change this object.
     */
    public List<CountryProfile> getCountryProfiles() {
        return mCountryProfiles;
    }

    /**
     * Compares against the ISO part of each id and ignores case, so a profile with id "1:US"
     * matches "us". Returns null when nothing matches.
     */
    public CountryProfile getFirstCountryProfileByCountryIsoCode(String countryIsoCode) {
        CountryProfile result = null;
        for (int index = 0; index < mCountryProfiles.size(); ++index) {
            final CountryProfile countryProfile = mCountryProfiles.get(index);
            final String curCountryIsoCode = countryProfile.getCountryIsoCode();
            if (TextUtils.equalsIgnoreCase(countryIsoCode, curCountryIsoCode)) {
                result = countryProfile;
                break;
            }
        }
        return result;
    }

    /**
     * Matches the whole id, prefix included, with TextUtils.equals instead of the case-insensitive
     * check above. Returns null when nothing matches.
     */
    public CountryProfile getCountryProfileById(String id) {
        CountryProfile result = null;
        for (int index = 0; index < mCountryProfiles.size(); ++index) {
            final CountryProfile countryProfile = mCountryProfiles.get(index);
            if (TextUtils.equals(countryProfile.getCountryId(), id)) {
                result = countryProfile;
                break;
            }
        }
        return result;
    }

    private void addCountryProfile(CountryProfile countryProfile) {
        mCountryProfiles.add(countryProfile);
    }
}
