/*
 * Online conference subscription profile built from a server JSON response. createFromJsonObject
 * reads the access token, the subscription id, both access codes, the email and the name. It then
 * parses the country list from the same response and hands it to updateCountries.
 * mActiveAccessCodeType picks which access code is dialed, and the PSTN and SIP getters append
 * that code to a number taken from a CountryProfile or from getActiveDialInPhoneNumber.
 * updateFromServer refreshes the token and codes from a newer server copy but keeps the local
 * choice of code.
 */
package com.telvovia.sipphone.fcccommon.model;

import android.content.Context;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.JSONUtils;
import com.telvovia.commonlib.utils.PhoneNumberUtils;
import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApiException;

import org.json.JSONObject;

public class OnlineCallProfileFCCType2 extends AbsOnlineCallProfile {
    private static final long serialVersionUID = 190187427939392898L;

    /**
     * Values for mActiveAccessCodeType, which getActiveAccessCode maps to the matching code.
     */
    public static final int ACCESS_CODE_HOST = 0;
    public static final int ACCESS_CODE_PARTICIPANT = 1;

    private String mAccessToken = "";
    private String mHostAccessCode = "";
    private String mParticipantAccessCode = "";
    private int mActiveAccessCodeType = ACCESS_CODE_HOST;

    public OnlineCallProfileFCCType2() {}

    /**
     * Converts a deprecated OnlineCallProfile, which has no access token, so mAccessToken stays
     * "".
     */
    public OnlineCallProfileFCCType2(OnlineCallProfile src) {
        super(src);
        mHostAccessCode = src.mHostAccessCode;
        mParticipantAccessCode = src.mParticipantAccessCode;
        mActiveAccessCodeType = src.mActiveAccessCodeType;
    }

    public OnlineCallProfileFCCType2(OnlineCallProfileFCCType2 src) {
        super(src);
        mAccessToken = src.mAccessToken;
        mHostAccessCode = src.mHostAccessCode;
        mParticipantAccessCode = src.mParticipantAccessCode;
        mActiveAccessCodeType = src.mActiveAccessCodeType;
    }

    /**
     * A non-zero "retcode" throws ServerApiException carrying the whole response. A missing
     * "subscription" object throws from getJSONObject.
     */
    public static OnlineCallProfileFCCType2 createFromJsonObject(JSONObject jsonObject) throws Exception {
        final int retCode = jsonObject.getInt("retcode");
        if (retCode != 0) {
            throw new ServerApiException(retCode, jsonObject);
        }

        OnlineCallProfileFCCType2 onlineCallProfile = new OnlineCallProfileFCCType2();

        final JSONObject subscriptionJSONObject = jsonObject.getJSONObject("subscription");

        onlineCallProfile.mAccessToken = JSONUtils.getString(jsonObject, "access_token");

        onlineCallProfile.mOnlineId = JSONUtils.getString(subscriptionJSONObject, "id");
        onlineCallProfile.mHostAccessCode = JSONUtils.getString(subscriptionJSONObject, "host_access_code");
        onlineCallProfile.mParticipantAccessCode = JSONUtils.getString(subscriptionJSONObject, "access_code");
        onlineCallProfile.mEmail = JSONUtils.getString(subscriptionJSONObject, "email");

        // The name is set only when at least one part is present and not null. A missing part
        // counts as "" and trim removes the spare space, so first name "A" with no last name gives
        // "A".
        if (!subscriptionJSONObject.isNull("first_name") || !subscriptionJSONObject.isNull("last_name")) {
            final String firstName = subscriptionJSONObject.isNull("first_name") ?
                "" : subscriptionJSONObject.getString("first_name");

            final String lastName = subscriptionJSONObject.isNull("last_name") ?
                "" : subscriptionJSONObject.getString("last_name");

            onlineCallProfile.mName = (firstName + " " + lastName).trim();
        }

        // Countries.createFromFCC2JsonObject reads the same response, so its retcode and
        // subscription checks run again. A failure there aborts the whole profile.
        final Countries countries = Countries.createFromFCC2JsonObject(jsonObject);
        onlineCallProfile.updateCountries(countries);
        return onlineCallProfile;
    }

    @Override
    public CallProfile duplicate() {
        return new OnlineCallProfileFCCType2(this);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getHostAccessCode() {
        return mHostAccessCode;
    }

    public String getParticipantAccessCode() {
        return mParticipantAccessCode;
    }

    public int getActiveAccessCodeType() {
        return mActiveAccessCodeType;
    }

    public void setActiveAccessCodeType(int accessCodeType) {
        mActiveAccessCodeType = accessCodeType;
    }

    public String getActiveAccessCode() {
        String result;
        // Any value other than the two constants triggers Assert.ASSERT and falls back to the host
        // code.
        switch (mActiveAccessCodeType) {
            case ACCESS_CODE_HOST:
                result = mHostAccessCode;
                break;
            case ACCESS_CODE_PARTICIPANT:
                result = mParticipantAccessCode;
                break;
            default:
                Assert.ASSERT();
                result = mHostAccessCode;
                break;
        }

        return result;
    }

    @Override
    public void updateFromServer(AbsOnlineCallProfile serverCallProfile) {
        super.updateFromServer(serverCallProfile);
        // mActiveAccessCodeType is not copied, so the user's host or participant choice survives a
        // server refresh. When the server copy is another type, only the base update applies.
        if (serverCallProfile instanceof OnlineCallProfileFCCType2) {
            final OnlineCallProfileFCCType2 src = (OnlineCallProfileFCCType2) serverCallProfile;
            mAccessToken = src.mAccessToken;
            mHostAccessCode = src.mHostAccessCode;
            mParticipantAccessCode = src.mParticipantAccessCode;
        }
    }

    @Override
    public String getActiveDialinPstnUrl(Context context, CountryProfile countryProfile) {
        String result = PhoneNumberUtils.uniform(
            countryProfile.getConferenceNumberForDialer(),
            PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER);

        final String accessCode = getActiveAccessCode();
        if (!TextUtils.isEmpty(accessCode)) {
            // The three commas are dial pauses before the code, one more than LocalCallProfile
            // uses, so code 1234 adds ",,,1234#".
            result += ",,," + accessCode + "#";
        }
        return result;
    }

    @Override
    public String getActiveDialinPstnUrlForInvitation(Context context, CountryProfile countryProfile) {
        // Invitations use the display number and always the participant code, whatever the active
        // type, so the host code never goes into an invitation.
        String result = PhoneNumberUtils.uniform(
            countryProfile.getDisplayConferenceNumberEx(), PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER);

        if (!TextUtils.isEmpty(mParticipantAccessCode)) {
            result += ",,," + mParticipantAccessCode + "#";
        }
        return result;
    }

    @Override
    public String getActiveDialinSipUrl(String serverUrl) {
        // Unlike LocalCallProfile, no leading US country code is removed before E.164
        // normalization.
        String result = PhoneNumberUtils.uniform(getActiveDialInPhoneNumber(), PhoneNumberUtils.UNIFORM_RULE_E164);
        final String accessCode = getActiveAccessCode();
        if (!TextUtils.isEmpty(accessCode)) {
            result += "_" + accessCode;
        }
        result += "@" + serverUrl;
        return result;
    }
}
