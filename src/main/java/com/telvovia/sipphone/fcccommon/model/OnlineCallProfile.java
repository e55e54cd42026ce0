package com.telvovia.sipphone.fcccommon.model;

import android.content.Context;

import com.telvovia.commonlib.utils.Assert;

/**
 * Deprecated online call profile. Its fields are still read when an
 * {@link OnlineCallProfileFCCType2} is built from it; its call methods are not supported.
 */

@Deprecated
public class OnlineCallProfile extends CallProfile {
    private static final long serialVersionUID = 190187427939392898L;

    /**
     * These protected fields are read directly by OnlineCallProfileFCCType2's converting
     * constructor, so renaming or retyping them breaks that conversion.
     */
    protected String mOnlineId = null;
    protected String mCustomerServiceNumber = null;
    protected String mName = null;
    protected String mEmail = null;
    protected String mHostAccessCode = null;
    protected String mParticipantAccessCode = null;
    protected String mLanguageId = null;
    protected String mLanguage = null;
    protected CountryProfile mCountryProfile = null;
    protected Countries mCountries = null;
    protected int mActiveAccessCodeType = 0;
    protected String mActiveCountryId = null;     // For FCC2
    @Deprecated
    protected String mDisplayName = null; // A name provided by user to display
    @Deprecated
    protected String mDisplayEmail = null; // An email provided by user to display

    /**
     * Every call method here only asserts and returns null. Callers must convert to
     * OnlineCallProfileFCCType2 before making calls.
     */
    @Override
    public CallProfile duplicate() {
        Assert.ASSERT();
        return null;
    }

    @Override
    public String getActiveDialInPhoneNumber() {
        Assert.ASSERT();
        return null;
    }

    @Override
    public String getActiveDisplayDialInPhoneNumber() {
        Assert.ASSERT();
        return null;
    }

    @Override
    public String getActiveDisplayDialInPhoneNumberForInvitation() {
        Assert.ASSERT();
        return null;
    }

    @Override
    public String getActiveDialinPstnUrl(Context context) {
        Assert.ASSERT();
        return null;
    }

    @Override
    public String getActiveDialinPstnUrlForInvitation(Context context) {
        Assert.ASSERT();
        return null;
    }

    @Override
    public String getActiveDialinSipUrl(String serverUrl) {
        Assert.ASSERT();
        return null;
    }
}
