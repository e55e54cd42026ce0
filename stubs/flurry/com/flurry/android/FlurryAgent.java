// A stand-in for Flurry's analytics agent, not the real SDK: it keeps no key and sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Only the static members FlurryTrackerImpl calls. Events are written to the log under the tag
 * "FlurryAgent" and go nowhere else.
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void setCaptureUncaughtExceptions(final boolean captureExceptions) {
        Log.d(TAG, "setCaptureUncaughtExceptions: " + captureExceptions);
    }

    public static void setVersionName(final String versionName) {
        Log.d(TAG, "setVersionName: " + versionName);
    }

    /**
     * The API key is neither stored nor logged.
     */
    public static void init(final Context context, final String apiKey) {
        Log.d(TAG, "init");
    }

    public static void logEvent(final String eventId) {
        Log.i(TAG, "logEvent: " + eventId);
    }

    public static void logEvent(final String eventId, final Map<String, String> parameters) {
        Log.i(TAG, "logEvent: " + eventId + " " + parameters);
    }
}
