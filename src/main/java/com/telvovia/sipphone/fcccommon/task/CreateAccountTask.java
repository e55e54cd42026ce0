/*
 * Creates a new account on the server from a first and last name, email and password, once the
 * base class has loaded a valid app configuration. It returns either the new call profile or an
 * error in a Result. Configuration failures pass through unchanged, server and parse failures
 * become call-profile errors, and a timeout is blamed on whichever phase is still pending. When
 * the task finishes without being cancelled and a profile was returned, a signup event is sent to
 * the tracker.
 */
package com.telvovia.sipphone.fcccommon.task;

import android.content.Context;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.tracker.Tracker;
import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.serverapi.ParseResponseException;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApiException;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApiFCC2CreateAccountProxy;

public class CreateAccountTask
        extends AbsAppConfigurationBasedTask<Void, CreateAccountTask.Result> {

    private final String mFirstName;
    private final String mLastName;
    private final String mEmail;
    private final String mPassword;

    public CreateAccountTask(Context context, String firstName, String lastName, String email, String password, Listener<Void, Result> listener) {
        super(context, listener);
        mFirstName = firstName;
        mLastName = lastName;
        mEmail = email;
        mPassword = password;
    }

    @Override
    protected void onTimeout() {
        // While the configuration load is still pending, a timeout is a configuration error. After
        // the load, the account request is the step that ran out of time.
        if (isLoadAppConfigurationTaskRunning()) {
            finish(Result.createWithError(new Errors.AppConfigurationError(Errors.AppConfigurationError.Code.CODE_TIMEOUT)));
        } else {
            finish(Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_TIMEOUT)));
        }
    }

    @Override
    protected Result onLoadAppConfigurationTaskFinishedWithError(Errors.AbsError error) {
        return Result.createWithError(error);
    }

    /**
     * Nothing is done on a successful load, because account creation happens in
     * doInBackground(AppConfiguration).
     */
    @Override
    protected void onLoadAppConfigurationTaskFinished(AppConfiguration appConfiguration) {
    }

    @Override
    protected Result doInBackground(AppConfiguration appConfiguration) {
        Result result;
        try {
            // The proxy is built from the configuration that was just loaded.
            final ServerApiFCC2CreateAccountProxy proxy = new ServerApiFCC2CreateAccountProxy(appConfiguration);
            final AbsOnlineCallProfile callProfile = proxy.createAccount(mFirstName, mLastName, mEmail, mPassword);
            result = Result.createWithCallProfile(callProfile);
        } catch (ServerApiException e) {
            // Server error ERROR_DUPLICATE_RECORD maps to a duplicate account; every other server
            // code becomes SERVER.
            result = (e.getError() == ServerApiException.ERROR_DUPLICATE_RECORD)
                    ? Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_DUPLICATE_FOUND))
                    : Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_SERVER));
        } catch (ParseResponseException e) {
            // A response that cannot be parsed counts as a server error, not as a connection
            // problem.
            result = Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_SERVER));
        } catch (Exception e) {
            // Any other exception becomes CODE_IO, which the error's user text reports as being
            // offline.
            result = Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_IO));
        }
        return result;
    }

    //============================================================================================
    // Tracking
    //============================================================================================

    @Override
    protected void onFinished() {
        super.onFinished();
        // Cancelled runs are not tracked. A finished run whose result is null or holds only an
        // error is not tracked either, because mCallProfile is null in those cases.
        if (!isCancelled()) {
            final Result result = getResult();
            final AbsOnlineCallProfile callProfile = (result != null) ? result.mCallProfile : null;
            if (callProfile != null) {
                Tracker.getInstance().trackEvent("Account::Signup");
            }
        }
    }

    //============================================================================================
    // Task result
    //============================================================================================

    public static class Result {

        /**
         * Set by the factories, so an error result has no profile and a profile result has no
         * error.
         */
        public final Errors.AbsError mError;
        public final AbsOnlineCallProfile mCallProfile;

        /**
         * Private, so results can only be made through the two factories.
         */
        private Result(Errors.AbsError error, AbsOnlineCallProfile callProfile) {
            mError = error;
            mCallProfile = callProfile;
        }

        public static Result createWithCallProfile(AbsOnlineCallProfile callProfile) {
            return new Result(null, callProfile);
        }

        public static Result createWithError(Errors.AbsError error) {
            return new Result(error, null);
        }
    }
}
