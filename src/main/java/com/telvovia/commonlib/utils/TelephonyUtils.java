/*
 * Reads the mobile country and network codes from the SIM's network operator, falling back to the
 * resource configuration, and builds tel: URIs that dial into a meeting with pauses and keypad
 * codes. getMCC and getMNC both depend on getNetworkOperator, which looks up the telephony service
 * through Application.getInstance() and checks context only for null. Errors in these lookups are
 * swallowed and reported as null or 0.
 */
package com.telvovia.commonlib.utils;

import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.telvovia.commonlib.application.Application;

public class TelephonyUtils {

    private static String getNetworkOperator(final Context context) {
        try {
            String result = null;
            if (context != null) {
                // context is only checked for null; the service comes from the application
                // instance.
                final TelephonyManager telephonyManager = (TelephonyManager) Application.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                final int phoneType = telephonyManager.getPhoneType();
                final boolean isSIMReady = (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY);
                // An operator string is returned only for a ready SIM on a GSM phone; otherwise
                // the result is null.
                if (isSIMReady && (phoneType == TelephonyManager.PHONE_TYPE_GSM)) {
                    result = telephonyManager.getNetworkOperator();
                }
            }
            return result;
        } catch (final Exception exception) {
            return null;
        }
    }

    public static int getMCC(final Context context) {
        try {
            int result = 0;
            if (context != null) {
                final String operator = getNetworkOperator(context);
                // The operator string is the MCC followed by the MNC, so "310260" yields MCC 310;
                // at least four characters are required.
                if ((operator != null) && (operator.length() > 3)) {
                    result = Integer.parseInt(operator.substring(0, 3));
                } else {
                    // Without a usable operator string, the configuration's mcc is used instead.
                    result = Application.getInstance().getResources().getConfiguration().mcc;
                }
            }
            return result;
        } catch (final Exception e) {
            return 0;
        }
    }

    public static int getMNC(final Context context) {
        try {
            if (context != null) {
                final String operator = getNetworkOperator(context);
                if ((operator != null) && (operator.length() > 3)) {
                    // For "310260" this parses "260"; leading zeros are lost, so "31001" gives 1.
                    return Integer.parseInt(operator.substring(3));
                }
                return Application.getInstance().getResources().getConfiguration().mnc;
            }
        } catch (final Exception e) {
            //Handling is not required
        }
        return 0;
    }

    public static Uri composeTelephonyUri(final String dialinNumber, final String meetingId, final String pin, final String audioKey) {
        // Returns null when the dial-in number formats to empty; the other parts are optional.
        final String formattedDialinNumber = PhoneNumberUtils.uniform(dialinNumber, PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER);
        if (TextUtils.isEmpty(formattedDialinNumber)) {
            return null;
        }
        final String formattedMeetingId = NumberUtils.extractNumber(meetingId);
        final String formattedPin = NumberUtils.extractNumber(pin);
        String formattedAudioKey = NumberUtils.extractNumber(audioKey);
        if (TextUtils.isEmpty(formattedAudioKey)) {
            // With no audio key, the PIN is sent in its place.
            formattedAudioKey = formattedPin;
        }
        final Uri uri;
        // Each comma is a dialer pause; with number N, meeting M and key K the dial string is
        // "N,,,M*,,,K#", and the branches below leave out whichever part is empty.
        if (!TextUtils.isEmpty(formattedMeetingId) && !TextUtils.isEmpty(formattedAudioKey)) {
            uri = Uri.fromParts("tel", formattedDialinNumber + ",,," + formattedMeetingId + "*,,," + formattedAudioKey + "#", null);
        } else if (!TextUtils.isEmpty(formattedMeetingId)) {
            uri = Uri.fromParts("tel", formattedDialinNumber + ",,," + formattedMeetingId + "#", null);
        } else if (!TextUtils.isEmpty(formattedAudioKey)) {
            uri = Uri.fromParts("tel", formattedDialinNumber + ",,,*,,," + formattedAudioKey + "#", null);
        } else {
            // With neither code present, only the number is dialed.
            uri = Uri.fromParts("tel", formattedDialinNumber, null);
        }
        return uri;
    }

    public static Uri composeTelephonyUriForLegacyBridge(final String dialinNumber, final String accessCode) {
        final String formattedDialinNumber = PhoneNumberUtils.uniform(dialinNumber, PhoneNumberUtils.UNIFORM_RULE_BASE_NUMBER);
        if (TextUtils.isEmpty(formattedDialinNumber)) {
            return null;
        }
        final String formattedAccessCode = NumberUtils.extractNumber(accessCode);
        final Uri uri;
        if (!TextUtils.isEmpty(formattedAccessCode)) {
            // For number N and code A the dial string is "N,,,A*,1".
            uri = Uri.fromParts("tel", formattedDialinNumber + ",,," + formattedAccessCode + "*,1", null);
        } else {
            uri = Uri.fromParts("tel", formattedDialinNumber, null);
        }
        return uri;
    }
}
