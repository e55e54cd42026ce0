/*
 * Binds a phone number on the server using an access code, PIN and audio key, after the base class
 * has loaded a valid app configuration. The server call runs in doInBackground(AppConfiguration),
 * and every outcome is wrapped in a Result that carries either the returned phone number or an
 * error. A timeout is reported as a configuration error while the load is still pending and as a
 * bind error afterwards. When the task finishes with an error result, the error is logged.
 */
package com.telvovia.sipphone.fcccommon.task;

import android.content.Context;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.serverapi.ParseResponseException;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApiException;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApiFCC2BindPhoneNumberProxy;

public class BindPhoneNumberTask
        extends AbsAppConfigurationBasedTask<Void, BindPhoneNumberTask.Result> {

    private static final Log.Logger LOGGER = new Log.Logger(BindPhoneNumberTask.class);

    private final String mPhoneNumber;
    private final String mAccessCode;
    private final String mPin;
    private final String mAudioKey;

    public BindPhoneNumberTask(Context context, String phoneNumber, String accessCode, String pin, String audioKey,
                               Listener<Void, Result> listener) {
        super(context, listener);
        mPhoneNumber = phoneNumber;
        mAccessCode = accessCode;
        mPin = pin;
        mAudioKey = audioKey;
    }

    @Override
    protected void onTimeout() {
        // Chooses the error by phase. If the configuration load has not reported back yet, the
        // timeout belongs to the load; otherwise it belongs to the bind call.
        if (isLoadAppConfigurationTaskRunning()) {
            finish(Result.createWithError(new Errors.AppConfigurationError(Errors.AppConfigurationError.Code.CODE_TIMEOUT)));
        } else {
            finish(Result.createWithError(new Errors.BindError(Errors.BindError.Code.CODE_TIMEOUT)));
        }
    }

    @Override
    protected void onFinished() {
        super.onFinished();
        final Result result = getResult();
        // Only finishes that carry an error are logged. A null result or a successful bind logs
        // nothing.
        if ((result != null) && (result.mError != null)) {
            LOGGER.e("Finished with error. ["
                    + mPhoneNumber + ", "
                    + mAccessCode + "]"
                    + ", error: " + result.mError
            );
        }
    }

    /**
     * Nothing extra is done on a successful load, because the bind itself runs later in
     * doInBackground(AppConfiguration).
     */
    @Override
    protected void onLoadAppConfigurationTaskFinished(AppConfiguration appConfiguration) {
    }

    @Override
    protected Result onLoadAppConfigurationTaskFinishedWithError(Errors.AbsError error) {
        // Configuration errors are passed through unchanged as this task's result.
        return Result.createWithError(error);
    }

    @Override
    protected Result doInBackground(AppConfiguration appConfiguration) {
        Result result;
        try {
            // Each run builds a new proxy from the configuration that was just loaded.
            final ServerApiFCC2BindPhoneNumberProxy proxy = new ServerApiFCC2BindPhoneNumberProxy(appConfiguration);
            final String phoneNumber = proxy.bind(mPhoneNumber, mAccessCode, mPin, mAudioKey);
            result = Result.createWithPhoneNumber(phoneNumber);
        } catch (ServerApiException e) {
            // Server error ERROR_OBJECT_NOT_FOUND maps to NOT_FOUND, ERROR_FORBIDDEN to FORBIDDEN,
            // and any other server code to SERVER.
            if (e.getError() == ServerApiException.ERROR_OBJECT_NOT_FOUND) {
                result = Result.createWithError(new Errors.BindError(Errors.BindError.Code.CODE_NOT_FOUND));
            } else if (e.getError() == ServerApiException.ERROR_FORBIDDEN) {
                result = Result.createWithError(new Errors.BindError(Errors.BindError.Code.CODE_FORBIDDEN));
            } else {
                result = Result.createWithError(new Errors.BindError(Errors.BindError.Code.CODE_SERVER));
            }
        } catch (ParseResponseException e) {
            // A server response that cannot be parsed is reported the same way as a server error.
            result = Result.createWithError(new Errors.BindError(Errors.BindError.Code.CODE_SERVER));
        } catch (Exception e) {
            // Any other exception from building the proxy or from the call is reported as an I/O
            // failure, which the user sees as the offline message.
            result = Result.createWithError(new Errors.BindError(Errors.BindError.Code.CODE_IO));
        }
        return result;
    }

    //============================================================================================
    // Task result
    //============================================================================================

    public static class Result {

        /**
         * The two factories set exactly one of these fields: createWithPhoneNumber leaves mError
         * null, and createWithError leaves mPhoneNumber null. Callers test mError to tell the two
         * cases apart.
         */
        public final Errors.AbsError mError;
        public final String mPhoneNumber;

        /**
         * Private, so results can only be made through the two factories.
         */
        private Result(Errors.AbsError error, String phoneNumber) {
            mError = error;
            mPhoneNumber = phoneNumber;
        }

        public static Result createWithPhoneNumber(String phoneNumber) {
            return new Result(null, phoneNumber);
        }

        public static Result createWithError(Errors.AbsError error) {
            return new Result(error, null);
        }
    }
}
