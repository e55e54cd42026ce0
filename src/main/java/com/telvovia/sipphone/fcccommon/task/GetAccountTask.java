/*
 * Loads an account's call profile from the server in one of two modes: by account id and access
 * token, or by email and password. It reports the profile or a classified error in a Result. The
 * private constructor fixes the mode, and the two static factories fill only the credential fields
 * that mode uses. doInBackground picks the matching proxy using the AppConfiguration supplied by
 * the base task, and timeouts and configuration failures become error Results through the override
 * hooks. After finishing, a successful email/password load is tracked as a login event.
 */
package com.telvovia.sipphone.fcccommon.task;

import android.content.Context;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.tracker.Tracker;
import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.model.AbsOnlineCallProfile;
import com.telvovia.sipphone.fcccommon.serverapi.ParseResponseException;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApiException;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApiFCC2GetAccountByEmailAndPwdProxy;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApiFCC2GetAccountByIdAndAccessTokenProxy;

public class GetAccountTask extends AbsAppConfigurationBasedTask<Void, GetAccountTask.Result> {

    /**
     * Outcome holder: each factory sets one field and passes null for the other, so a null mError
     * marks success.
     */
    public static class Result {
        public final Errors.AbsError mError;
        public final AbsOnlineCallProfile mCallProfile;

        private Result(final Errors.AbsError error, final AbsOnlineCallProfile callProfile) {
            mError = error;
            mCallProfile = callProfile;
        }

        public static Result createWithCallProfile(final AbsOnlineCallProfile callProfile) { return new Result(null, callProfile); }

        public static Result createWithError(final Errors.AbsError error) {
            return new Result(error, null);
        }
    }

    /**
     * Values stored in mMode; they decide which proxy doInBackground uses and whether onFinished
     * tracks a login.
     */
    private static final int MODE_FCC2_ID_ACCESS_TOKEN = 0;
    private static final int MODE_FCC2_EMAIL_PWD = 1;

    /**
     * Not final because the factories assign them after construction; the pair not used by the
     * chosen mode stays null.
     */
    private String mAccountId;
    private String mAccessToken;
    private String mEmail;
    private String mPassword;

    private final int mMode;

    private GetAccountTask(final Context context, final int mode, final AbsAsyncTask.Listener<Void, GetAccountTask.Result> listener) {
        super(context, listener);
        mMode = mode;
    }

    /**
     * Id/access-token mode: only mAccountId and mAccessToken are set.
     */
    public static GetAccountTask createWithIdAccessToken(final Context context, final String accountId,
                                                         final String accessToken, final AbsAsyncTask.Listener<Void, GetAccountTask.Result> listener) {
        final GetAccountTask task = new GetAccountTask(context, MODE_FCC2_ID_ACCESS_TOKEN, listener);
        task.mAccountId = accountId;
        task.mAccessToken = accessToken;
        return task;
    }

    /**
     * Email/password mode: only mEmail and mPassword are set, and this is the only mode that
     * onFinished reports as a login.
     */
    public static GetAccountTask createWithEmailPwd(final Context context, final String email,
                                                    final String password, final AbsAsyncTask.Listener<Void, GetAccountTask.Result> listener) {
        final GetAccountTask task = new GetAccountTask(context, MODE_FCC2_EMAIL_PWD, listener);
        task.mEmail = email;
        task.mPassword = password;
        return task;
    }

    @Override
    protected void onTimeout() {
        // A timeout while the configuration is still loading is reported as an
        // AppConfigurationError; once the load is done it is a CallProfileError timeout.
        if (isLoadAppConfigurationTaskRunning()) {
            finish(Result.createWithError(new Errors.AppConfigurationError(Errors.AppConfigurationError.Code.CODE_TIMEOUT)));
        } else {
            finish(Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_TIMEOUT)));
        }
    }

    @Override
    protected GetAccountTask.Result onLoadAppConfigurationTaskFinishedWithError(final Errors.AbsError error) {
        // Passes the configuration-loading error through unchanged in an error Result.
        return Result.createWithError(error);
    }

    @Override
    protected void onLoadAppConfigurationTaskFinished(final AppConfiguration appConfiguration) {

    }

    @Override
    protected GetAccountTask.Result doInBackground(final AppConfiguration configuration) {
        GetAccountTask.Result result;
        try {
            // Branches on mMode; both proxies expose getAccount(), so the success Result is built
            // the same way in either mode.
            if (mMode == MODE_FCC2_ID_ACCESS_TOKEN) {
                final ServerApiFCC2GetAccountByIdAndAccessTokenProxy proxy = new ServerApiFCC2GetAccountByIdAndAccessTokenProxy(configuration, mAccountId, mAccessToken);
                result = Result.createWithCallProfile(proxy.getAccount());

            } else if (mMode == MODE_FCC2_EMAIL_PWD) {
                final ServerApiFCC2GetAccountByEmailAndPwdProxy proxy = new ServerApiFCC2GetAccountByEmailAndPwdProxy(configuration, mEmail, mPassword);
                result = Result.createWithCallProfile(proxy.getAccount());

            } else {
                // Reached only if mMode holds neither mode constant.
                result = Result.createWithError(new Errors.UnknownError());
            }
        } catch (final ServerApiException e) {
            // Maps server error codes: object not found becomes CODE_NOT_FOUND, invalid key
            // becomes CODE_INVALID_CREDENTIALS, forbidden becomes CODE_FORBIDDEN, and anything
            // else becomes CODE_SERVER.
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
            // An unparsable response counts as a server fault, CODE_SERVER.
            result = Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_SERVER));

        } catch (final Exception e) {
            // All remaining exceptions become CODE_IO; this catch-all must come after the specific
            // catches.
            result = Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_IO));

        }
        return result;
    }

    @Override
    protected void onFinished() {
        // Base handling runs first; the analytics check below then reads the stored result through
        // getResult().
        super.onFinished();

        // analytics
        if (!isCancelled() && (mMode == MODE_FCC2_EMAIL_PWD)) {
            // Reached only for an uncancelled email/password run. The event fires only if the
            // Result carries a call profile, so failed logins and id/token loads are not counted.
            final Result result = getResult();
            if ((result != null) && (result.mCallProfile != null)) {
                Tracker.getInstance().trackEvent("Account::Login");
            }
        }
    }

}
