/*
 * Call profile for a conference that the user set up by hand, with a dial-in number and an
 * optional guest access code. Each "active" getter derives its result from these two fields. The
 * display forms format the number, the PSTN form appends the code after dial pauses, and the SIP
 * form joins an E.164 number and the code into a user part at the given server. The display name
 * and email overrides only delegate to CallProfile.
 */
package com.telvovia.sipphone.fcccommon.model;

import android.content.Context;
import android.text.TextUtils;

import com.telvovia.commonlib.utils.PhoneNumberUtils;

public class LocalCallProfile extends CallProfile {
    private static final long serialVersionUID = -7287139594325343744L;

    /**
     * Both fields start as "" and change only through the setters, so they are null only if a
     * caller passes null.
     */
    private String mDialInPhoneNumber = "";
    private String mGuestAccessCode = "";

    public LocalCallProfile() {}

    public LocalCallProfile(LocalCallProfile src) {
        super(src);
        mDialInPhoneNumber = src.mDialInPhoneNumber;
        mGuestAccessCode = src.mGuestAccessCode;
    }

    @Override
    public CallProfile duplicate() {
        // Returns an independent copy made through the copy constructor.
        return new LocalCallProfile(this);
    }

    public String getDialInPhoneNumber() {
        return mDialInPhoneNumber;
    }

    public void setDialInPhoneNumber(String phoneNumber) {
        mDialInPhoneNumber = phoneNumber;
    }

    public String getGuestAccessCode() {
        return mGuestAccessCode;
    }

    public void setGuestAccessCode(String accessCode) {
        mGuestAccessCode = accessCode;
    }

    @Override
    public String getActiveDialInPhoneNumber() {
        return mDialInPhoneNumber;
    }

    @Override
    public String getDisplayName() {
        return super.getDisplayName();
    }

    @Override
    public void setDisplayName(String name) {
        super.setDisplayName(name);
    }

    @Override
    public String getDisplayEmail() {
        return super.getDisplayEmail();
    }

    @Override
    public void setDisplayEmail(String email) {
        super.setDisplayEmail(email);
    }

    @Override
    public String getActiveDisplayDialInPhoneNumber() {
        return PhoneNumberUtils.format(mDialInPhoneNumber, null, false);
    }

    @Override
    public String getActiveDisplayDialInPhoneNumberForInvitation() {
        return PhoneNumberUtils.format(mDialInPhoneNumber, null, false);
    }

    @Override
    public String getActiveDialinPstnUrl(Context context) {
        // Commas act as dial pauses before the code, e.g. "...,,1234#". A null or empty code omits
        // the suffix.
        String result = PhoneNumberUtils.uniform(mDialInPhoneNumber, PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER);
        if (!TextUtils.isEmpty(mGuestAccessCode)) {
            result += ",," + mGuestAccessCode + "#";
        }
        return result;
    }

    @Override
    public String getActiveDialinPstnUrlForInvitation(Context context) {
        return getActiveDialinPstnUrl(context);
    }

    @Override
    public String getActiveDialinSipUrl(String serverUrl) {
        // Strips a leading US country code before E.164 normalization. Eleven characters starting
        // with "1" (12125550100) and twelve starting with "+1" (+12125550100) both become
        // 2125550100.
        String phoneNumberUniform = PhoneNumberUtils.uniform(getActiveDialInPhoneNumber());
        if (!TextUtils.isEmpty(phoneNumberUniform)) {
            if (phoneNumberUniform.length() == 11 && phoneNumberUniform.startsWith("1")) {
                phoneNumberUniform = phoneNumberUniform.substring(1);
            } else if (phoneNumberUniform.length() == 12 && phoneNumberUniform.startsWith("+1")) {
                phoneNumberUniform = phoneNumberUniform.substring(2);
            }
        }

        final String phoneNumber = PhoneNumberUtils.uniform(phoneNumberUniform, PhoneNumberUtils.UNIFORM_RULE_E164);
        // A code of 1234 adds "_1234", so the result is the E.164 number, "_1234", "@" and
        // serverUrl. Without a code it is just the number, "@" and serverUrl.
        final String accessCode = TextUtils.isEmpty(mGuestAccessCode) ? "" : "_" + mGuestAccessCode;
        return phoneNumber + accessCode + "@" + serverUrl;
    }
}
