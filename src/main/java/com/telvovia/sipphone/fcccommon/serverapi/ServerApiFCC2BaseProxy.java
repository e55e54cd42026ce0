/*
 * Base for proxies that call the second server API, building their endpoint from the configured
 * API address and a base path. Subclasses run requests through
 * executeRequestAndConvertToJSONObject, which turns a non-zero "retcode" into ServerApiException
 * and any other parsing failure into ParseResponseException. Before sending, they add signed
 * parameters with one of three append methods. Each method uses a "rand" value, generated unless
 * the caller supplies one, and an MD5 signature built from sorted values followed by a final key.
 */
package com.telvovia.sipphone.fcccommon.serverapi;

import android.support.annotation.NonNull;

import com.telvovia.commonlib.io.AbsServerApiProxy;
import com.telvovia.commonlib.net.http.AbsHttpRequest;
import com.telvovia.commonlib.utils.Encryption;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.TextUtils;
import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.config.BuildConfiguration;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

public abstract class ServerApiFCC2BaseProxy extends AbsServerApiProxy {

    private static final Log.Logger LOGGER = new Log.Logger(ServerApiFCC2BaseProxy.class);

    /**
     * One shared SecureRandom supplies every generated rand value.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public ServerApiFCC2BaseProxy(AppConfiguration appConfig, String basePath) {
        super(getApiUrl(appConfig, basePath));
    }

    /**
     * Joins the parts with exactly one slash: "api" and "subscriptions" give "api/subscriptions",
     * and "api/" and "/subscriptions" give the same. If either part is empty, the configured
     * address is returned unchanged.
     */
    public static String getApiUrl(AppConfiguration appConfig, String basePath) {
        String url = appConfig.getApiUrl();
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(basePath)) {
            if (!url.endsWith("/") && !basePath.startsWith("/")) {
                url = url + "/" + basePath;
            } else if (url.endsWith("/") && basePath.startsWith("/")) {
                url = url + basePath.substring(1);
            } else {
                url = url + basePath;
            }
        }
        return url;
    }

    /**
     * Failures inside executeRequest propagate unchanged, because that call sits outside the try
     * block.
     */
    protected JSONObject executeRequestAndConvertToJSONObject(AbsHttpRequest req) throws Exception {
        final String response = executeRequest(req);
        try {
            JSONObject retval = new JSONObject(response);

            final int errorCode = retval.getInt("retcode");
            if (errorCode != 0) {
                LOGGER.e("Failed to execute request [Server error code: " + errorCode + "]");
                throw new ServerApiException(errorCode, retval);
            }

            return retval;
        } catch (ServerApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ParseResponseException(e);
        }
    }

    private static String generateRand() {
        // Yields values from 536870911 to 1610612733 inclusive, as a decimal string.
        return String.valueOf(RANDOM.nextInt(0x3fffffff) + 0x1fffffff);
    }

    /**
     * Uses a fresh rand; the signature covers the client id and rand, followed by the secret key.
     */
    protected void appendSecuredParams(HashMap<String, String> params) throws Exception {
        final String rand = generateRand();
        appendSecuredParamsWithRandomKey(rand, params);
    }

    /**
     * The signature sorts the account id, access token, client id and rand, then appends the
     * secret key; the account id goes only into the signature, not into params.
     */
    protected void appendSecuredParamsWithAccessToken(String accountId, String accountAccessToken,
                                                      HashMap<String, String> params) throws Exception {
        final String clientAppId = BuildConfiguration.getInstance().getApiClientId();
        final String secretKey = BuildConfiguration.getInstance().getApiSecretKey();
        final String rand = generateRand();
        final String signatureText = generateSignature(accountId, accountAccessToken,
                clientAppId, rand, secretKey);
        params.put("access_token", accountAccessToken);
        params.put("client_app_id", clientAppId);
        params.put("rand", rand);
        params.put("sig", signatureText);
    }

    /**
     * Existing client_app_id, rand and sig entries in params are overwritten.
     */
    protected void appendSecuredParamsWithRandomKey(String rand, HashMap<String, String> params) throws Exception {
        final String clientAppId = BuildConfiguration.getInstance().getApiClientId();
        final String secretKey = BuildConfiguration.getInstance().getApiSecretKey();
        final String signatureText = generateSignature(clientAppId, rand, secretKey);
        params.put("client_app_id", clientAppId);
        params.put("rand", rand);
        params.put("sig", signatureText);
    }

    /**
     * Signs with the restriction password as the final value instead of the secret key and stores
     * the result under "restriction_sig".
     */
    protected void appendSecuredParamsWithWallPassword(String targetId, String restrictionPass,
                                                       HashMap<String, String> params) throws Exception {
        final String clientAppId = BuildConfiguration.getInstance().getApiClientId();
        final String rand = generateRand();
        final String signatureText = generateSignature(targetId, clientAppId, rand, restrictionPass);
        params.put("client_app_id", clientAppId);
        params.put("rand", rand);
        params.put("restriction_sig", signatureText);
    }

    // MD5 of all params but the last one sorted, followed by the last one
    private String generateSignature(String ... params) throws Exception {
        final ArrayList<String> sv = new ArrayList<String>();
        final StringBuilder str = new StringBuilder();
        // The last argument is kept out of the sort: the arguments "b", "a", "k" give "abk" before
        // hashing.
        for (int i = 0; i < params.length - 1; ++i) {
            sv.add(params[i]);
        }
        Collections.sort(sv);
        for (String s : sv) {
            str.append(s);
        }
        if (params.length > 0) {
            str.append(params[params.length - 1]);
        }
        return Encryption.getMD5(str.toString(), Encryption.STRING_CONVERT_METHOD_HEX);
    }

    @NonNull
    protected AbsHttpRequest appendCommonHeaders(@NonNull AbsHttpRequest request) throws Exception {
        // Headers are added to the given request, which is returned so that calls can be chained.
        request.addHeader("Accept", "application/json");
        request.addHeader("X-Request-For-Service", "fcci");
        return request;
    }

}
