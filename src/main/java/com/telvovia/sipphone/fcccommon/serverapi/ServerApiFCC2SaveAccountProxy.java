/*
 * Updates an account's name, login email and, optionally, its subscriber PIN with a PUT to
 * subscriptions/<id>. The request is secured with the id and access token given at construction.
 * The JSON reply is parsed into an OnlineCallProfileFCCType2 and returned, or a
 * ParseResponseException is thrown if it cannot be built.
 */
package com.telvovia.sipphone.fcccommon.serverapi;

import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The proxy to the subscriptions server api to save the account details.
 */
public class ServerApiFCC2SaveAccountProxy extends ServerApiFCC2AccountProxy {
    private final String mAccountId;
    private final String mAccessToken;

    public ServerApiFCC2SaveAccountProxy(
            final AppConfiguration configuration,
            final String accountId,
            final String accessToken) {
        super(configuration, "subscriptions/" + accountId);
        mAccountId = accountId;
        mAccessToken = accessToken;
    }

    public OnlineCallProfileFCCType2 save(
            final String firstName,
            final String lastName,
            final String loginEmail,
            final String pin) throws Exception {

        final HashMap<String, String> params = new HashMap<>();
        // Names and email are always put in the map, even when null or empty. A null or empty PIN
        // is left out of the request.
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        params.put("email", loginEmail);
        if (!TextUtils.isEmpty(pin)) {
            params.put("subscriber_pin", pin);
        }

        // Secured parameters are added after all other fields, the same order used by each proxy
        // here that appends them.
        appendSecuredParamsWithAccessToken(mAccountId, mAccessToken, params);

        final JSONObject json = executeRequestAndConvertToJSONObject(
                appendCommonHeaders(preparePutRequest(null, params)));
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
