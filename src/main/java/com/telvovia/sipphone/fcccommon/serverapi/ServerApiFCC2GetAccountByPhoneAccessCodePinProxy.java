/*
 * Fetches an account profile by dial-in number, access code and subscriber PIN with a GET to
 * subscriptions/get_access_token. This is the same path as the email and password lookup, but with
 * different parameter names. The inputs are kept from construction, and only the number is
 * normalized, to E.164, at request time. The JSON reply becomes an OnlineCallProfileFCCType2, or a
 * ParseResponseException if it cannot be built.
 */
package com.telvovia.sipphone.fcccommon.serverapi;

import com.telvovia.commonlib.utils.PhoneNumberUtils;
import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;

import java.util.HashMap;

import org.json.JSONObject;

public class ServerApiFCC2GetAccountByPhoneAccessCodePinProxy extends ServerApiFCC2AccountProxy {
    private final String mPhoneNumber;
    private final String mAccessCode;
    private final String mPin;

    public ServerApiFCC2GetAccountByPhoneAccessCodePinProxy(
            final AppConfiguration configuration,
            final String phoneNumber,
            final String accessCode,
            final String pin) {
        super(configuration, "subscriptions/get_access_token");
        mPhoneNumber = phoneNumber;
        mAccessCode = accessCode;
        mPin = pin;
    }

    public OnlineCallProfileFCCType2 getAccount() throws Exception {

        final HashMap<String, String> params = new HashMap<>();
        params.put("dialin_number", PhoneNumberUtils.uniform(mPhoneNumber, PhoneNumberUtils.UNIFORM_RULE_E164));
        // The access code and PIN are sent exactly as given. The bind proxy, by contrast, extracts
        // numbers from them and omits empty ones.
        params.put("access_code", mAccessCode);
        params.put("subscriber_pin", mPin);

        final JSONObject json = executeRequestAndConvertToJSONObject(
                appendCommonHeaders(prepareGetRequest(params)));
        return parseResponse(json);
    }

    // Parses the response
    private OnlineCallProfileFCCType2 parseResponse(final JSONObject json) throws ParseResponseException {
        try {
            return OnlineCallProfileFCCType2.createFromJsonObject(json);
        } catch (final Exception e) {
            throw new ParseResponseException(e);
        }
    }
}
