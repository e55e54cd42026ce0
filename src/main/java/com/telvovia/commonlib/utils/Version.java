/*
 * Reads the app's own version name and code through the PackageManager, and compares dotted
 * numeric version strings one sequence at a time. isVersionUpToDate wraps compareVersions and
 * turns any exception thrown there, such as a part that is not a number, into false.
 */
package com.telvovia.commonlib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class Version {

    /**
     * Returns null when the context is null, when the package lookup throws (the exception is
     * swallowed), or when no PackageInfo comes back.
     */
    public static String getVersionName(final Context context) {
        String versionName = null;
        if (context != null) {
            try {
                final PackageManager pm = context.getPackageManager();
                final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                if (packageInfo != null) {
                    versionName = packageInfo.versionName;
                }
            } catch (final Exception e) {
                // Ignore
            }
        }
        return versionName;
    }

    /**
     * Uses the same lookup as getVersionName, but 0 is the fallback for a null context or a failed
     * lookup.
     */
    public static int getVersionCode(final Context context) {
        int versionCode = 0;
        if (context != null) {
            try {
                final PackageManager pm = context.getPackageManager();
                final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                if (packageInfo != null) {
                    versionCode = packageInfo.versionCode;
                }
            } catch (final Exception e) {
                // Ignore
            }
        }
        return versionCode;
    }

    /**
     * True when the current version is equal to or newer than the new one. For example, "1.2"
     * against "1.3" gives false, and "1.a" against "1.0" gives false because parseInt throws.
     */
    public static boolean isVersionUpToDate(final String currentVersion, final String newVersion, final int sequencesToCompare) {
        boolean isUpToDate = false;
        try {
            final int res = compareVersions(currentVersion, newVersion, sequencesToCompare);
            isUpToDate = res >= 0;
        } catch (final Exception e) {
            // Ignore
        }
        return isUpToDate;
    }

    /**
     * Returns 1, -1 or 0. A sequencesToCompare of zero or less, or two empty strings, gives 0.
     * Only the first sequencesToCompare parts are compared, so "1.2.9" against "1.2.1" with 2
     * gives 0.
     */
    public static int compareVersions(final String currentVersion, final String newVersion, final int sequencesToCompare) throws Exception {
        int res = 0;
        if (sequencesToCompare > 0) {
            if (!TextUtils.isEmpty(currentVersion) && !TextUtils.isEmpty(newVersion)) {
                // split takes a regex, so the dot must be escaped to split on a literal dot.
                final String[] currentSequences = currentVersion.split("\\.");  //NON-NLS
                final String[] newSequences = newVersion.split("\\.");  //NON-NLS
                for (int i = 0; i < sequencesToCompare; i++) {
                    // Stops once both strings run out of parts, so a count larger than either
                    // length is harmless.
                    if (i >= currentSequences.length && i >= newSequences.length) {
                        break;
                    }

                    // A missing part counts as 0, so "1.2" against "1.2.0" compares 2 with 2, then
                    // 0 with 0, and gives 0. Numeric parsing makes "1.10" newer than "1.9".
                    final int currentSequence = (currentSequences.length > i) ? Integer.parseInt(currentSequences[i]) : 0;
                    final int newSequence = (newSequences.length > i) ? Integer.parseInt(newSequences[i]) : 0;
                    if (currentSequence > newSequence) {
                        res = 1;
                        break;
                    }

                    if (currentSequence < newSequence) {
                        res = -1;
                        break;
                    }
                }
            } else if (TextUtils.isEmpty(currentVersion) && !TextUtils.isEmpty(newVersion)) {
                res = -1;
            } else if (!TextUtils.isEmpty(currentVersion) && TextUtils.isEmpty(newVersion)) {
                res = 1;
            }
        }
        return res;
    }
}
