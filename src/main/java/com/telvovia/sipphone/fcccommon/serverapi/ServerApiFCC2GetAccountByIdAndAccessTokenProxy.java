/*
 * Reads an account's details and its preferences from subscriptions/<id>, both by GET with the id
 * and access token added as secured parameters. getAccount and getAccountPreferences send
 * identical requests and differ only in how they parse the JSON reply: into an
 * OnlineCallProfileFCCType2 or into ConferenceAttributes. Parse failures are wrapped in
 * ParseResponseException, while exceptions from the request itself propagate unchanged.
 */
package com.telvovia.sipphone.fcccommon.serverapi;

import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.model.ConferenceAttributes;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The proxy to the subscriptions server api.
 */
public class ServerApiFCC2GetAccountByIdAndAccessTokenProxy extends ServerApiFCC2AccountProxy {
    private final String mId;
    private final String mAccessToken;

    public ServerApiFCC2GetAccountByIdAndAccessTokenProxy(
            final AppConfiguration configuration,
            final String id,
            final String accessToken) {
        // The id is both embedded in the endpoint path and kept for the secured parameters, so one
        // instance serves a single account.
        super(configuration, "subscriptions/" + id);
        mId = id;
        mAccessToken = accessToken;
    }

    /**
     * Gets the account details.
     */
    public OnlineCallProfileFCCType2 getAccount() throws Exception {

        final HashMap<String, String> params = new HashMap<>();
        // A fresh map on each call keeps the secured parameters of one request out of the next.
        appendSecuredParamsWithAccessToken(mId, mAccessToken, params);

        final JSONObject json = executeRequestAndConvertToJSONObject(
                appendCommonHeaders(prepareGetRequest(params)));
        return parseAccountResponse(json);

    }

    // Parses the response
    private OnlineCallProfileFCCType2 parseAccountResponse(final JSONObject json) throws ParseResponseException {
        try {
            return OnlineCallProfileFCCType2.createFromJsonObject(json);
        } catch (final Exception e) {
            throw new ParseResponseException(e);
        }
    }

    /**
     * Gets the account preferences.
     */
    public ConferenceAttributes getAccountPreferences() throws Exception {

        final HashMap<String, String> params = new HashMap<>();
        // This builds the same request as getAccount, so calling both fetches the same path with
        // the same parameters twice.
        appendSecuredParamsWithAccessToken(mId, mAccessToken, params);

        final JSONObject json = executeRequestAndConvertToJSONObject(
                appendCommonHeaders(prepareGetRequest(params)));
        return parseAccountPreferencesResponse(json);

    }

    // Parses the response
    private ConferenceAttributes parseAccountPreferencesResponse(final JSONObject json) throws ParseResponseException {
        try {
            return ConferenceAttributes.createFromJsonObject(json);
        } catch (final Exception e) {
            throw new ParseResponseException(e);
        }
    }
}
