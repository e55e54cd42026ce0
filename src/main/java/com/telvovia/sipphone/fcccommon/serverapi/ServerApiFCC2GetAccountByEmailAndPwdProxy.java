/*
 * Fetches an account profile by email and password with a GET to subscriptions/get_access_token.
 * The credentials are fixed at construction, so each getAccount call resends the same pair. The
 * JSON reply is turned into an OnlineCallProfileFCCType2, and any conversion failure is wrapped in
 * ParseResponseException.
 */
package com.telvovia.sipphone.fcccommon.serverapi;

import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The proxy to the get_access_token server api.
 */
public class ServerApiFCC2GetAccountByEmailAndPwdProxy extends ServerApiFCC2AccountProxy {
    private final String mEmail;
    private final String mPassword;

    public ServerApiFCC2GetAccountByEmailAndPwdProxy(
            final AppConfiguration configuration,
            final String email,
            final String password) {
        super(configuration, "subscriptions/get_access_token");
        mEmail = email;
        mPassword = password;
    }

    public OnlineCallProfileFCCType2 getAccount() throws Exception {

        final HashMap<String, String> params = new HashMap<>();
        // No secured parameters are appended here, unlike the id and token proxies. The
        // credentials themselves are the GET parameters.
        params.put("email", mEmail);
        params.put("password", mPassword);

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
