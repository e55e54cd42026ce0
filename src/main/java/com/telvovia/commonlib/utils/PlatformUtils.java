/*
 * Answers questions about the device's capabilities: whether some app handles a given URI scheme,
 * whether the Play Store app resolves a Play web link, and what Google Play services reports about
 * itself. It also builds a short platform description. Each scheme check builds an intent with an
 * empty scheme-specific part and passes it to AppUtils.intentHasConsumers, while the Play Store
 * check queries the package manager directly.
 */
package com.telvovia.commonlib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

public class PlatformUtils {

    public static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";
    public static final String GOOGLE_PLAY_MARKET_URL = "http://play.google.com/store/apps/details?id=";

    public static boolean isTelephonyAppInstalled(final Context context) {
        // Uses ACTION_DIAL with an empty tel: number; the three checks below differ from one
        // another only in their scheme.
        return AppUtils.intentHasConsumers(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "", null)));
    }

    public static boolean isSmsAppInstalled(final Context context) {
        return AppUtils.intentHasConsumers(context, new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "", null)));
    }

    public static boolean isStartMeetingAppInstalled(final Context context) {
        return AppUtils.intentHasConsumers(context, new Intent(Intent.ACTION_VIEW, Uri.fromParts("startmeeting", "", null)));
    }

    public static boolean isFCCScreenSharingAppInstalled(final Context context) {
        return AppUtils.intentHasConsumers(context, new Intent(Intent.ACTION_VIEW, Uri.fromParts("fccscreensharing", "", null)));
    }

    /**
     * Searches the default-category handlers of a Play web link for an activity from the Play
     * Store package; any exception from the package manager query leaves the result false.
     */
    public static boolean isGooglePlayAppInstalled(final Context context) {
        boolean result = false;
        try {
            final PackageManager packageManager = context.getPackageManager();
            final List<ResolveInfo> activities = packageManager.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_MARKET_URL)), PackageManager.MATCH_DEFAULT_ONLY);
            for (final ResolveInfo resolveInfo : activities) {
                if (GOOGLE_PLAY_PACKAGE.equals(resolveInfo.activityInfo.packageName)) {
                    result = true;
                    break;
                }
            }
        }
        catch (Exception e) {
            // Treated as not installed.
        }
        return result;
    }

    /**
     * SERVICE_VERSION_UPDATE_REQUIRED counts as installed, so an outdated copy gives true;
     * isGooglePlayServicesOutdated isolates that case. Each call queries availability afresh.
     */
    public static boolean isGooglePlayServicesInstalled(final Context context) {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int retCode = apiAvailability.isGooglePlayServicesAvailable(context);
        return retCode == ConnectionResult.SUCCESS || retCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }

    public static boolean isGooglePlayServicesOutdated(final Context context) {
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int retCode = apiAvailability.isGooglePlayServicesAvailable(context);
        return retCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }

    /**
     * Example: SDK level 33 on a model reported as M gives "Android [33], M".
     */
    public static String getPlatformName() {
        return "Android [" +  Build.VERSION.SDK_INT + "], " + Build.MODEL;
    }
}
