/*
 * Saves an account's conference attributes to the server with an account id and access token, and
 * reports success or a classified error in a Result. The base task hands an AppConfiguration to
 * doInBackground, which builds the save proxy and sends the attributes given to the constructor.
 * Timeouts and configuration-loading failures become error Results through the override hooks, and
 * server failures map to CallProfileError codes.
 */
package com.telvovia.sipphone.fcccommon.task;

import android.content.Context;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.model.ConferenceAttributes;
import com.telvovia.sipphone.fcccommon.serverapi.ParseResponseException;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApiException;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApiFCC2SaveAccountAttributesProxy;

public class SaveAccountAttributesTask extends AbsAppConfigurationBasedTask<Void, SaveAccountAttributesTask.Result> {

    /**
     * On success mAttributes is the same object that was sent, not data read back from the server;
     * on failure it is null and mError is set.
     */
    public static class Result {
        public final Errors.AbsError mError;
        public final ConferenceAttributes mAttributes;

        private Result(final Errors.AbsError error, final ConferenceAttributes attributes) {
            mError = error;
            mAttributes = attributes;
        }

        public static Result createWithSuccess(final ConferenceAttributes attributes) { return new Result(null, attributes); }

        public static Result createWithError(final Errors.AbsError error) {
            return new Result(error, null);
        }
    }

    private final String mAccountId;
    private final String mAccessToken;
    /**
     * The attributes to send; the same reference is returned in the success Result.
     */
    private final ConferenceAttributes mConferenceAttributes;

    public SaveAccountAttributesTask(final Context context, final String accountId, final String accessToken, final ConferenceAttributes conferenceAttributes, final AbsAsyncTask.Listener<Void, Result> listener) {
        super(context, listener);
        mAccountId = accountId;
        mAccessToken = accessToken;
        mConferenceAttributes = conferenceAttributes;
    }

    @Override
    protected void onTimeout() {
        // The early return keeps a configuration-phase timeout from also finishing with a
        // CallProfileError timeout.
        if (isLoadAppConfigurationTaskRunning()) {
            finish(Result.createWithError(new Errors.AppConfigurationError(Errors.AppConfigurationError.Code.CODE_TIMEOUT)));
            return;
        }
        finish(Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_TIMEOUT)));
    }

    @Override
    protected SaveAccountAttributesTask.Result onLoadAppConfigurationTaskFinishedWithError(final Errors.AbsError error) {
        // Passes the configuration-loading error through unchanged in an error Result.
        return Result.createWithError(error);
    }

    @Override
    protected void onLoadAppConfigurationTaskFinished(final AppConfiguration appConfiguration) {

    }

    @Override
    protected SaveAccountAttributesTask.Result doInBackground(final AppConfiguration configuration) {
        SaveAccountAttributesTask.Result result;
        try {
            final ServerApiFCC2SaveAccountAttributesProxy proxy = new ServerApiFCC2SaveAccountAttributesProxy(configuration, mAccountId, mAccessToken);
            proxy.save(mConferenceAttributes);
            // Reached only when save returns without throwing; the Result echoes the input
            // attributes.
            result = Result.createWithSuccess(mConferenceAttributes);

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
            // An unparsable response is reported as CODE_SERVER.
            result = Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_SERVER));

        } catch (final Exception e) {
            // Every other exception becomes CODE_IO; this catch-all must stay after the specific
            // catches.
            result = Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_IO));

        }
        return result;
    }

}
