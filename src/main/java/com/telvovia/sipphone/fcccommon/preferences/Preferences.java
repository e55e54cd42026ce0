/*
 * Stores small user-interface settings and counters in a private shared-preferences file, with one
 * getter and one setter for each key. Setters write with apply(), so a change is visible to later
 * getters at once and reaches disk in the background. The getters supply the defaults used before
 * anything has been stored.
 */
package com.telvovia.sipphone.fcccommon.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private static final String PREFS_NAME = "preferences";
    private static final String PREF_PROFILES_ACTIVE_PAGE_INDEX = "PROFILES_ACTIVE_PAGE_INDEX";
    private static final String PREF_SHOW_REVIEW_PROMPT = "SHOW_REVIEW_PROMPT";
    private static final String PREF_SESSIONS_COUNTER = "SESSIONS_COUNTER";
    private static final String PREF_SHOW_EXTRA_CHARGES_DLG = "SHOW_EXTRA_CHARGES_DLG";
    private static final String PREF_LAST_CALL_TYPE = "LAST_CALL_TYPE";

    /**
     * Values for setLastCallType; the stored default of 0 equals CALL_TYPE_VOICE.
     */
    public static final int CALL_TYPE_VOICE = 0;
    public static final int CALL_TYPE_CONTROL = 1;

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setProfilesActivePageIndex(Context context, int activePageIndex) {
        getSharedPreferences(context).edit().putInt(PREF_PROFILES_ACTIVE_PAGE_INDEX, activePageIndex).apply();
    }

    /**
     * Defaults to page 0 when nothing has been stored.
     */
    public static int getProfilesActivePageIndex(Context context) {
        return getSharedPreferences(context).getInt(PREF_PROFILES_ACTIVE_PAGE_INDEX, 0);
    }

    public static void setShowReviewPrompt(Context context, boolean show) {
        getSharedPreferences(context).edit().putBoolean(PREF_SHOW_REVIEW_PROMPT, show).apply();
    }

    public static boolean getShowReviewPrompt(Context context) {
        // Defaults to true, so the prompt shows until it is set to false.
        return getSharedPreferences(context).getBoolean(PREF_SHOW_REVIEW_PROMPT, true);
    }

    /**
     * Reads the current count and stores it plus one, so the first call stores 1.
     */
    public static void incrementSessionsCounter(Context context) {
        getSharedPreferences(context).edit().putInt(PREF_SESSIONS_COUNTER, getSessionsCounter(context) + 1).apply();
    }

    public static int getSessionsCounter(Context context) {
        return getSharedPreferences(context).getInt(PREF_SESSIONS_COUNTER, 0);
    }

    public static void setShowExtraChargesDlg(Context context, boolean show) {
        getSharedPreferences(context).edit().putBoolean(PREF_SHOW_EXTRA_CHARGES_DLG, show).apply();
    }

    public static boolean getShowExtraChargesDlg(Context context) {
        // Defaults to true until it is explicitly turned off.
        return getSharedPreferences(context).getBoolean(PREF_SHOW_EXTRA_CHARGES_DLG, true);
    }

    public static void setLastCallType(Context context, int callType) {
        getSharedPreferences(context).edit().putInt(PREF_LAST_CALL_TYPE, callType).apply();
    }

    public static int getLastCallType(Context context) {
        return getSharedPreferences(context).getInt(PREF_LAST_CALL_TYPE, 0);
    }
}
