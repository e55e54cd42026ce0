/*
 * Reports whether a locale's language is written right to left by matching its three-letter ISO
 * 639 code against a fixed list, ignoring case.
 */
package com.telvovia.commonlib.utils;

import java.util.Locale;

public class LocalizationUtils {
    private static final String sRightToLeftCodes[] = {"ARA", "HEB", "SYC", "SYR"};

    public static boolean isRightToLeft(final Locale locale) {
        boolean result = false;
        for (final String code : sRightToLeftCodes) {
            // Example: new Locale("he") gives heb, which matches HEB.
            if (code.equalsIgnoreCase(locale.getISO3Language())) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static boolean isRightToLeft() {
        return isRightToLeft(Locale.getDefault());
    }
}
