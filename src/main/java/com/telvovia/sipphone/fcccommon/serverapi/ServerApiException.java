/*
 * An IOException that carries the numeric error code from a server reply, plus the reply's "rand"
 * string when one is present. The message reads "Server API error: " followed by the code.
 */
package com.telvovia.sipphone.fcccommon.serverapi;

import com.telvovia.commonlib.utils.JSONUtils;

import java.io.IOException;

import org.json.JSONObject;

public class ServerApiException extends IOException {
    private static final long serialVersionUID = -7938277363869337344L;

    /**
     * Known error codes to compare against getError().
     */
    public static final int ERROR_OBJECT_NOT_FOUND = 1;
    public static final int ERROR_SERVER_ERROR = 2;
    public static final int ERROR_INVALID_KEY = 3;
    public static final int ERROR_KEY_IS_EXPIRED = 4;
    public static final int ERROR_DUPLICATE_RECORD = 5;
    public static final int ERROR_INVALID_PARAMS = 6;
    public static final int ERROR_INVALID_PROMOCODE = 7;
    public static final int ERROR_INVALID_CLIENT_ID = 8;
    public static final int ERROR_INVALID_SIGNATURE = 9;
    public static final int ERROR_ACCESS_DENIED = 10;
    public static final int ERROR_FORBIDDEN = 11;

    private final int mError;
    /**
     * Null when the exception is built without a reply or when the reply has no readable "rand".
     */
    private final String mRand;

    public ServerApiException(int error) {
        super("Server API error: " + error);
        mError = error;
        mRand = null;
    }

    public ServerApiException(int error, JSONObject retval) {
        super("Server API error: " + error);
        mError = error;
        mRand = extractRand(retval);
    }

    public int getError() {
        return mError;
    }

    public String getRand() {
        return mRand;
    }

    /**
     * Looks up "rand" only when the key exists; any exception while reading it is swallowed and
     * null is returned.
     */
    private static String extractRand(JSONObject retval) {
        String rand = null;
        if (retval.has("rand")) {
            try {
                rand = JSONUtils.getString(retval, "rand");
            } catch (Exception e) {
            }
        }
        return rand;
    }
}
