/*
 * Saves conference attributes with a PUT to subscriptions/<id>/update_attributes, secured with the
 * account id and access token. save reads seven attributes from fixed positions 0 to 6 of the
 * ConferenceAttributes and casts each to its expected kind. Only the non-null ones are sent. The
 * JSON produced from the reply is discarded, so nothing is returned.
 */
package com.telvovia.sipphone.fcccommon.serverapi;

import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.model.ConferenceAttributes;

import java.util.HashMap;

/**
 * The proxy to the subscriptions server api to save the account attributes.
 */
public class ServerApiFCC2SaveAccountAttributesProxy extends ServerApiFCC2AccountProxy {
    private final String mAccountId;
    private final String mAccessToken;

    public ServerApiFCC2SaveAccountAttributesProxy(
            final AppConfiguration configuration,
            final String accountId,
            final String accessToken) {
        super(configuration, "subscriptions/" + accountId + "/update_attributes");
        mAccountId = accountId;
        mAccessToken = accessToken;
    }

    public void save(final ConferenceAttributes attributes) throws Exception {
        final HashMap<String, String> params = new HashMap<>();
        // Indexes and casts are tied to the order in which ConferenceAttributes stores its
        // entries. An entry of another type at one of these positions throws ClassCastException
        // before anything is sent.
        final ConferenceAttributes.OnOffAttribute entryAndExitTone =
                (ConferenceAttributes.OnOffAttribute) attributes.getAttribute(0);
        final ConferenceAttributes.OnOffAttribute announceCallCount =
                (ConferenceAttributes.OnOffAttribute) attributes.getAttribute(1);
        final ConferenceAttributes.OnOffAttribute isPublic =
                (ConferenceAttributes.OnOffAttribute) attributes.getAttribute(2);
        final ConferenceAttributes.OnOffAttribute ask_job_code =
                (ConferenceAttributes.OnOffAttribute) attributes.getAttribute(3);
        final ConferenceAttributes.TimeAttribute startWait =
                (ConferenceAttributes.TimeAttribute) attributes.getAttribute(4);
        final ConferenceAttributes.TimeAttribute stopWait =
                (ConferenceAttributes.TimeAttribute) attributes.getAttribute(5);
        final ConferenceAttributes.RecordingAttribute recording =
                (ConferenceAttributes.RecordingAttribute) attributes.getAttribute(6);

        // A missing attribute is left out of the request rather than being sent with a default.
        if (entryAndExitTone != null) {
            params.put("entry_and_exit_tone", entryAndExitTone.getAttributeValue());
        }

        if (announceCallCount != null) {
            params.put("announce_caller_count", announceCallCount.getAttributeValue());
        }

        if (isPublic != null) {
            // The public flag is sent under the key display_al.
            params.put("display_al", isPublic.getAttributeValue());
        }

        if (ask_job_code != null) {
            params.put("ask_job_code", ask_job_code.getAttributeValue());
        }

        if (startWait != null) {
            // The two time attributes pass a word to getAttributeValue: "off" for wait_for_host
            // and "on" for continue_without_host. What that argument selects is decided inside
            // TimeAttribute.
            params.put("wait_for_host", startWait.getAttributeValue("off"));
        }

        if (stopWait != null) {
            params.put("continue_without_host", stopWait.getAttributeValue("on"));
        }

        if (recording != null) {
            params.put("conference_recording", recording.getAttributeValue());
        }

        appendSecuredParamsWithAccessToken(mAccountId, mAccessToken, params);

        executeRequestAndConvertToJSONObject(appendCommonHeaders(preparePutRequest(null, params)));
    }
}
