/*
 * Pages through an account's conferences that have recordings, via a GET to
 * subscriptions/<id>/conferences with the id and access token added as secured parameters. Results
 * are requested newest first by start_date. The JSON reply is turned into Recordings by its FCC2
 * factory, with failures wrapped in ParseResponseException.
 */
package com.telvovia.sipphone.fcccommon.serverapi;

import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.model.Recordings;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The proxy to the subscriptions conferences server api.
 */
public class ServerApiFCC2GetRecordingsProxy extends ServerApiFCC2AccountProxy {
    private final String mAccountId;
    private final String mAccessToken;

    public ServerApiFCC2GetRecordingsProxy(
            final AppConfiguration configuration,
            final String accountId,
            final String accessToken) {
        super(configuration, "subscriptions/" + accountId + "/conferences");
        mAccountId = accountId;
        mAccessToken = accessToken;
    }

    public Recordings getRecordings(
            final int offset,
            final int limit,
            final long fromTime,
            final long tillTime) throws Exception {

        final HashMap<String, String> params = new HashMap<>();
        // Times are divided by 1000 with integer division, so 1500 is sent as "1". A value of 0 or
        // below leaves that bound off the query entirely.
        if (fromTime > 0) {
            params.put("start_time", Long.toString(fromTime / 1000));
        }
        if (tillTime > 0) {
            params.put("end_time", Long.toString(tillTime / 1000));
        }
        // Offset and limit are not checked, so zero or negative values reach the server as given.
        params.put("offset", Integer.toString(offset));
        params.put("limit", Integer.toString(limit));
        params.put("has_recordings", "true");
        params.put("order_by", "start_date");
        params.put("order", "DESC");

        appendSecuredParamsWithAccessToken(mAccountId, mAccessToken, params);

        final JSONObject json = executeRequestAndConvertToJSONObject(
                appendCommonHeaders(prepareGetRequest(params)));
        return parseResponse(json);
    }

    // Parses the response
    private Recordings parseResponse(final JSONObject json) throws ParseResponseException {
        try {
            return Recordings.createFromFCC2JsonObject(json);
        } catch (final Exception e) {
            throw new ParseResponseException(e);
        }
    }
}
