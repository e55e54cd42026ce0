package com.telvovia.commonlib.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Build-time values of the application, as declared in its manifest.
 */
public class Build {

    /**
     * Reads the application meta-data entry with the given name. A value that the manifest gives
     * as a number or a boolean is returned in its String form. Returns null when the entry is
     * absent or the package lookup fails.
     */
    public static String readMetaDataFromManifest(final Context context, final String name) {
        String value = null;
        try {
            final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle metaData = applicationInfo.metaData;
            if (metaData != null) {
                final Object object = metaData.get(name);
                if (object != null) {
                    value = object.toString();
                }
            }
        } catch (final Exception e) {
            // Ignore
        }
        return value;
    }
}
