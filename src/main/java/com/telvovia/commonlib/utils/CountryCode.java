/*
 * Works out the device's current country code, and maps a code to a localized country name stored
 * as a string resource named after that code.
 */
package com.telvovia.commonlib.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class CountryCode {

    public static String getCurrent(final Context context) {

        String countryCode = null;

        final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // GSM phones report the registered network's country and other phones report the
            // SIM's. An empty answer falls back to the default locale's country, and an exception
            // leaves null.
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                countryCode = manager.getNetworkCountryIso();
            } else {
                countryCode = manager.getSimCountryIso();
            }

            if (android.text.TextUtils.isEmpty(countryCode)) {
                countryCode = Locale.getDefault().getCountry();
            }
        } catch (Exception ex) {
            // Ignore
        }

        return countryCode;
    }

    public static String getCountryNameFromResource(final Context context, final String countryCode) {

        String countryName = null;

        if (!android.text.TextUtils.isEmpty(countryCode)) {
            // Locale.US keeps upper-casing free of locale rules, so "us" always becomes
            // "country_US".
            final String resName = "country_" + countryCode.toUpperCase(Locale.US);
            final int resId = context.getResources().getIdentifier(resName, "string", context.getPackageName());
            // getIdentifier returns 0 for a missing resource, which yields null.
            if (resId != 0) {
                countryName = context.getString(resId);
                if (!android.text.TextUtils.isEmpty(countryName)) {
                    return countryName;
                }
            }
        }

        return null;
    }
}
