package com.telvovia.commonlib.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import java.util.Locale;

public class Accounts {

    private static final Log.Logger LOGGER = new Log.Logger(Accounts.class);

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getCurrentAccountName(Context context) {
        String result = null;

        if (context != null) {
            try {
                // The first Google account is taken as current. With none, or on any exception
                // (for example, a refused permission), it logs and returns null.
                final Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
                if (accounts.length > 0) {
                    result = accounts[0].name;
                }
            } catch (Exception e) {
                LOGGER.e("Failed to read account name", e);
            }
        }

        return result;
    }

    /**
     * Returns the trimmed name in lowercase (root locale) only when it matches an email
     * pattern. Otherwise it returns null, as it does for a null context.
     */
    public static String getCurrentAccountEmail(Context context) {
        String result = TextUtils.trim(getCurrentAccountName(context));
        if (!TextUtils.isEmpty(result) && Patterns.EMAIL_ADDRESS.matcher(result).matches()) {
            result = result.toLowerCase(Locale.ROOT);
        } else {
            result = null;
        }
        return result;
    }

}
