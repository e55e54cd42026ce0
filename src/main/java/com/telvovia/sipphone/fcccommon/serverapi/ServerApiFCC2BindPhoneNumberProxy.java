/*
 * Binds a phone number to the account by POSTing to phonenumbers/backup. The number is normalized
 * to E.164, and the access code, PIN and job code are each run through NumberUtils.extractNumber.
 * The device MCC and MNC are added when they are known. Both codes are read once in the
 * constructor and reused by every bind call on the same instance. The reply's in_country_format
 * field is normalized again and returned, and any failure reading it becomes a
 * ParseResponseException.
 */
package com.telvovia.sipphone.fcccommon.serverapi;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.JSONUtils;
import com.telvovia.commonlib.utils.NumberUtils;
import com.telvovia.commonlib.utils.PhoneNumberUtils;
import com.telvovia.commonlib.utils.TelephonyUtils;
import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.sipphone.fcccommon.config.AppConfiguration;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The proxy to the phonenumbers/backup server api.
 */
public class ServerApiFCC2BindPhoneNumberProxy extends ServerApiFCC2AccountProxy {
    /**
     * Both timeouts are applied in the constructor, so changing them alters how long every bind
     * request on this proxy waits to connect and to read.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int SOCKET_TIMEOUT = 10000;

    /**
     * Both codes are overwritten in the constructor. A result of 0 or below means the code is left
     * out of the request.
     */
    private int mMCC = 0;
    private int mMNC = 0;

    public ServerApiFCC2BindPhoneNumberProxy(final AppConfiguration configuration) {
        super(configuration, "phonenumbers/backup");
        mMCC = TelephonyUtils.getMCC(Application.getInstance());
        mMNC = TelephonyUtils.getMNC(Application.getInstance());
        setConnectionTimeout(CONNECTION_TIMEOUT);
        setSocketTimeout(SOCKET_TIMEOUT);
    }

    /**
     * Bind to the phone number.
     */
    public String bind(
            final String phoneNumber,
            final String accessCode,
            final String pin,
            final String jobCode) throws Exception {

        final HashMap<String, String> params = new HashMap<>();

        // Only the phone number is always sent, guarded by TextUtils.notNull. Each extracted code
        // that comes back empty is omitted rather than sent blank.
        final String uniformedNumber = PhoneNumberUtils.uniform(phoneNumber, PhoneNumberUtils.UNIFORM_RULE_E164);
        final String extractedAccessCode = NumberUtils.extractNumber(accessCode);
        final String extractedPin = NumberUtils.extractNumber(pin);
        final String extractedJobCode = NumberUtils.extractNumber(jobCode);

        params.put("phonenumber", TextUtils.notNull(uniformedNumber));
        if (!TextUtils.isEmpty(extractedAccessCode)) {
            params.put("access_code", extractedAccessCode);
        }
        if (!TextUtils.isEmpty(extractedPin)) {
            params.put("pin", extractedPin);
        }
        if (!TextUtils.isEmpty(extractedJobCode)) {
            // The job code goes to the server under the key audio_key.
            params.put("audio_key", extractedJobCode);
        }
        // The initial value 0 and any negative result both fail this test. A device reporting MCC
        // 0 therefore sends neither mcc nor, if MNC is also 0, mnc.
        if (mMCC > 0) {
            params.put("mcc", String.valueOf(mMCC));
        }
        if (mMNC > 0) {
            params.put("mnc", String.valueOf(mMNC));
        }

        // Common headers are added to the built POST request before it is executed.
        final JSONObject json = executeRequestAndConvertToJSONObject(
                appendCommonHeaders(preparePostRequest(null, params)));
        return parseResponse(json);
    }

    // Parses the response
    private String parseResponse(final JSONObject json) throws ParseResponseException {
        try {
            // The result uses PhoneNumberUtils.uniform with its default rule, not the E.164 rule
            // applied to the input. Any exception from reading or normalizing the field is wrapped
            // with its cause.
            return PhoneNumberUtils.uniform(JSONUtils.getString(json, "in_country_format"));
        } catch (final Exception e) {
            throw new ParseResponseException(e);
        }
    }
}
