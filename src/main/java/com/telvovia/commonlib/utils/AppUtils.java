package com.telvovia.commonlib.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.PowerManager;

import java.util.List;

public class AppUtils {

    private final static String PREF_UNIQUE_ID = "app_unique_id";
    private final static int WAKE_LOCK_RELEASE_DELAY = 3 * 1000; // in milliseconds
    private static Handler sHandler = null;
    private static final String WAKE_LOCK_TAG = "com.telvovia.commonlib.utils.AppUtils.WAKE_LOCK_TAG";
    private static PowerManager.WakeLock sWakeLock = null;
    private static String sUniqueId = null;

    /**
     * Returns application installation unique identifier.
     * It is generated once and stored in shared preferences.
     *
     * @param context the context
     * @return unique application installation identifier
     */
    public synchronized static String getUuid(Context context) {
        // Cached after the first call. The method is synchronized, so concurrent first calls
        // cannot generate two different identifiers.
        if (sUniqueId == null) {
            // Mode 0 is Context.MODE_PRIVATE.
            final SharedPreferences prefs = context.getSharedPreferences(PREF_UNIQUE_ID, 0);
            sUniqueId = prefs.getString(PREF_UNIQUE_ID, null);
            if (sUniqueId == null) {
                sUniqueId = Uuid.genUuid();
                // apply() writes asynchronously while the in-memory value is returned at once. The
                // preferences file and the key share the name PREF_UNIQUE_ID.
                prefs.edit().putString(PREF_UNIQUE_ID, sUniqueId).apply();
            }
        }
        return sUniqueId;
    }

    /**
     * Returns application last update time in milliseconds of Unix epoch.
     *
     * @param context The context to use
     * @return The application last update time in milliseconds of Unix epoch.
     */
    public static long getAppLastUpdateTime(final Context context) {
        long result = 0L;
        try {
            final long installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            final long updateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            // Any failure, such as the package not being found, yields 0.
            result = Math.max(installTime, updateTime);
        } catch (final Exception ignored) {
        }
        return result;
    }

    /**
     * Checks if intent has tools which can handle it.
     *
     * @return true or false.
     */
    public static boolean intentHasConsumers(final Context context, final Intent intent) {
        final List<?> activities = context.getPackageManager().queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
        );
        return activities != null && activities.size() > 0;
    }

    /**
     * Checks if specified service is running in context
     *
     * @param serviceClass the service class to check
     * @return true if service is running, false otherwise
     */
    public static boolean isServiceRunning(final Context context, final Class<?> serviceClass) {
        boolean result = false;
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Only the class name is compared, so a same-named service from another package also
            // matches.
            if (serviceClass.getName().equals(serviceInfo.service.getClassName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Locks screen brightness.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"InvalidWakeLockTag", "Wakelock"})
    public static void lockScreenBrightness(final Context context) {
        // Acquired at most once, so repeated lock calls share one lock.
        if (sWakeLock == null) {
            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            sWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, WAKE_LOCK_TAG);
            sWakeLock.acquire();
        }
        // Cancels a pending delayed release so the lock stays held. Clearing sHandler makes the
        // next unlock create a new Handler.
        if (sHandler != null) {
            sHandler.removeCallbacks(mWakeLockReleaseRunnable);
            sHandler = null;
        }
    }

    /**
     * Unlocks screen brightness after a short delay.
     */
    public static void unlockScreenBrightness() {
        if (sWakeLock != null) {
            if (sHandler == null) {
                // new Handler() binds to the calling thread's Looper, so unlock must be called
                // from a thread that has one. The release runs on that thread.
                sHandler = new Handler();
            }
            // Each call posts another release, run after 3000 ms.
            sHandler.postDelayed(mWakeLockReleaseRunnable, WAKE_LOCK_RELEASE_DELAY);
        }
    }

    private static final Runnable mWakeLockReleaseRunnable = new Runnable() {

        @Override
        public void run() {
            // Released and cleared here so the next lock call acquires a fresh wake lock.
            if (sHandler != null) {
                sHandler.removeCallbacks(this);
            }
            sHandler = null;
            if (sWakeLock != null) {
                sWakeLock.release();
                sWakeLock = null;
            }
        }
    };
}
