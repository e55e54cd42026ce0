/*
 * Fetches a page of an account's recordings within a time range from the server, and reports the
 * recordings or a classified error in a Result. The constructor captures credentials, paging
 * values and range values. doInBackground receives the AppConfiguration from the base task, builds
 * the recordings proxy and forwards those values to it. Timeouts and configuration failures become
 * error Results through the override hooks, and server failures map to CallProfileError codes.
 */
package com.telvovia.sipphone.fcccommon.task;

import android.content.Context;

import com.telvovia.commonlib.async.AbsAsyncTask;
import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.model.Recordings;
import com.telvovia.sipphone.fcccommon.serverapi.ParseResponseException;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApiException;
import com.telvovia.sipphone.fcccommon.serverapi.ServerApiFCC2GetRecordingsProxy;

public class GetRecordingsTask extends AbsAppConfigurationBasedTask<Void, GetRecordingsTask.Result> {

    /**
     * Outcome holder: each factory sets one field and passes null for the other, so a null mError
     * marks success.
     */
    public static class Result {
        public final Errors.AbsError mError;
        public final Recordings mRecordings;

        private Result(final Errors.AbsError error, final Recordings recordings) {
            mError = error;
            mRecordings = recordings;
        }

        public static Result createWithRecordings(final Recordings recordings) { return new Result(null, recordings); }

        public static Result createWithError(final Errors.AbsError error) {
            return new Result(error, null);
        }
    }

    private String mAccountId;
    private String mAccessToken;
    /**
     * Paging window and time range, forwarded unchanged to getRecordings as offset, count, start
     * and end; the constructor names the range values in milliseconds.
     */
    private int mOffset;
    private int mCount;
    private long mStartDate;
    private long mEndDate;

    public GetRecordingsTask(final Context context, final String accountId, final String accessToken, final int offset, final int count, final long startTimeMs, final long endTimeMs, final AbsAsyncTask.Listener<Void, Result> listener) {
        super(context, listener);
        mAccountId = accountId;
        mAccessToken = accessToken;
        mOffset = offset;
        mCount = count;
        mStartDate = startTimeMs;
        mEndDate = endTimeMs;
    }

    @Override
    protected void onTimeout() {
        // Chooses the error by phase: an AppConfigurationError timeout while the configuration is
        // still loading, otherwise a CallProfileError timeout.
        if (isLoadAppConfigurationTaskRunning()) {
            finish(GetRecordingsTask.Result.createWithError(new Errors.AppConfigurationError(Errors.AppConfigurationError.Code.CODE_TIMEOUT)));
        } else {
            finish(GetRecordingsTask.Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_TIMEOUT)));
        }
    }

    @Override
    protected GetRecordingsTask.Result onLoadAppConfigurationTaskFinishedWithError(final Errors.AbsError error) {
        // Passes the configuration-loading error through unchanged in an error Result.
        return GetRecordingsTask.Result.createWithError(error);
    }

    @Override
    protected void onLoadAppConfigurationTaskFinished(final AppConfiguration appConfiguration) {

    }

    @Override
    protected GetRecordingsTask.Result doInBackground(final AppConfiguration configuration) {
        GetRecordingsTask.Result result;
        try {
            final ServerApiFCC2GetRecordingsProxy proxy = new ServerApiFCC2GetRecordingsProxy(configuration, mAccountId, mAccessToken);
            // The proxy receives the constructor values in the order offset, count, start, end;
            // swapping any of them changes the query silently, since the two ints and the two
            // longs share types.
            result = Result.createWithRecordings(proxy.getRecordings(mOffset, mCount, mStartDate, mEndDate));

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
            // Every other exception becomes CODE_IO; keep this catch-all last.
            result = Result.createWithError(new Errors.CallProfileError(Errors.CallProfileError.Code.CODE_IO));

        }
        return result;
    }
}
