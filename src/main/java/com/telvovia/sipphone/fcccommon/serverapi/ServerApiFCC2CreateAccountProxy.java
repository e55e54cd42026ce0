package com.telvovia.sipphone.fcccommon.serverapi;

import android.os.Build;

import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The proxy to the server api that creates an account.
 */
public class ServerApiFCC2CreateAccountProxy extends ServerApiFCC2AccountProxy {

    public ServerApiFCC2CreateAccountProxy(final AppConfiguration configuration) {
        super(configuration);
    }

    /**
     * Create new account.
     */
    public OnlineCallProfileFCCType2 createAccount(
            final String firstName,
            final String lastName,
            final String loginEmail,
            final String password) throws Exception {

        final HashMap<String, String> params = new HashMap<>();
        // For example, SDK level 30 on a model "X1" gives "Android [30], X1".
        final String os = "Android [" + Build.VERSION.SDK_INT + "], " + Build.MODEL;
        String browserLanguage = "Unknown";

        try {
            // getISO3Language throws MissingResourceException when the locale has no three-letter
            // code. In that case the value stays "Unknown".
            browserLanguage = Locale.getDefault().getISO3Language();
        } catch (final Exception ignore) {
        }

        params.put("first_name", firstName);
        params.put("last_name", lastName);
        params.put("email", loginEmail);
        params.put("password", password);
        params.put("os", os);
        params.put("browser_language", browserLanguage);

        // The retry below reuses this same map. It adds the random-key variant on top of what is
        // already there.
        appendSecuredParams(params);

        try {

            final JSONObject json = executeRequestAndConvertToJSONObject(
                    appendCommonHeaders(preparePostRequest(null, params)));
            return parseResponse(json);

        } catch (final ServerApiException e1) {

            // ERROR_INVALID_SIGNATURE with a random key: retry once secured with that key
            final int error = e1.getError();
            // Only ERROR_INVALID_SIGNATURE that carries a non-empty rand leads to a retry, and
            // there is exactly one. Any other error, or a failure of the retry, reaches the caller.
            if (error != ServerApiException.ERROR_INVALID_SIGNATURE) {
                throw e1;
            }
            final String rand = e1.getRand();
            if (TextUtils.isEmpty(rand)) {
                throw e1;
            }

            appendSecuredParamsWithRandomKey(rand, params);

            final JSONObject json = executeRequestAndConvertToJSONObject(
                    appendCommonHeaders(preparePostRequest(null, params)));
            return parseResponse(json);
        }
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
