/*
 * Fetches an account's conference attributes from the server with an account id and access token,
 * and reports either the attributes or a classified error in a Result. The base task hands an
 * AppConfiguration to doInBackground, which builds the by-id proxy from it and the stored
 * credentials. Timeouts and configuration-loading failures become error Results through the
 * override hooks. Every failure of the server call is mapped to a CallProfileError code.
 */
package com.telvovia.sipphone.fcccommon.task;

import android.content.Context;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.model.ConferenceAttributes;
import com.telvovia.sipphone.fcccommon.serverapi.ParseResponseException;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApiException;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApiFCC2GetAccountByIdAndAccessTokenProxy;

public class GetAccountPreferencesTask extends AbsAppConfigurationBasedTask<Void, GetAccountPreferencesTask.Result> {

    /**
     * Outcome holder: each factory sets one field and passes null for the other, so callers check
     * mError first, and a null mError marks success.
     */
    public static class Result {
        public final Errors.AbsError mError;
        public final ConferenceAttributes mAttributes;

        private Result(final Errors.AbsError error, final ConferenceAttributes attributes) {
            mError = error;
            mAttributes = attributes;
        }

        public static Result createWithAttributes(final ConferenceAttributes attributes) {
            return new Result(null, attributes);
        }

        public static Result createWithError(final Errors.AbsError error) {
            return new Result(error, null);
        }
    }

    /**
     * Captured at construction and used unchanged each time doInBackground builds the proxy.
     */
    private final String mAccountId;
    private final String mAccessToken;

    public GetAccountPreferencesTask(final Context context, final String accountId, final String accessToken, final AbsAsyncTask.Listener<Void, GetAccountPreferencesTask.Result> listener) {
        super(context, listener);
        mAccountId = accountId;
        mAccessToken = accessToken;
    }

    @Override
    protected void onTimeout() {
        // Picks the error type by phase. If the configuration load is still running, the timeout
        // is reported as an AppConfigurationError. Otherwise the server call itself timed out and
        // it becomes a CallProfileError.
        if (isLoadAppConfigurationTaskRunning()) {
            finish(Result.createWithError(new Errors.AppConfigurationError(Errors.AppConfigurationError.Code.CODE_TIMEOUT)));
        } else {
            finish(Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_TIMEOUT)));
        }
    }

    @Override
    protected GetAccountPreferencesTask.Result onLoadAppConfigurationTaskFinishedWithError(final Errors.AbsError error) {
        // Passes the configuration-loading error through unchanged rather than recasting it as a
        // CallProfileError.
        return Result.createWithError(error);
    }

    @Override
    protected void onLoadAppConfigurationTaskFinished(final AppConfiguration appConfiguration) {

    }

    @Override
    protected GetAccountPreferencesTask.Result doInBackground(final AppConfiguration configuration) {
        GetAccountPreferencesTask.Result result;
        try {
            // The proxy is built for each run from the loaded configuration, so it uses whatever
            // server settings that configuration carries.
            final ServerApiFCC2GetAccountByIdAndAccessTokenProxy proxy = new ServerApiFCC2GetAccountByIdAndAccessTokenProxy(configuration, mAccountId, mAccessToken);
            result = Result.createWithAttributes(proxy.getAccountPreferences());

        } catch (final ServerApiException e) {
            // Maps server error codes: object not found becomes CODE_NOT_FOUND, invalid key
            // becomes CODE_INVALID_CREDENTIALS, forbidden becomes CODE_FORBIDDEN, and any other
            // code becomes CODE_SERVER.
            if (e.getError() == ServerApiException.ERROR_OBJECT_NOT_FOUND) {
                result = Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_NOT_FOUND));
                
            } else if (e.getError() == ServerApiException.ERROR_INVALID_KEY) {
                result = Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_INVALID_CREDENTIALS));
                
            } else if (e.getError() == ServerApiException.ERROR_FORBIDDEN) {
                result = Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_FORBIDDEN));
                
            } else {
                result = Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_SERVER));
            }
    
        } catch (final ParseResponseException e) {
            // A response that cannot be parsed is treated as a server fault, CODE_SERVER.
            result = Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_SERVER));
            
        } catch (final Exception e) {
            // Any other exception, unchecked ones included, becomes CODE_IO; this catch-all has to
            // stay after the two specific catches.
            result = Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_IO));
            
        }
        return result;
    }

}
