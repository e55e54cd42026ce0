/*
 * Classifies a raw identifier string as a phone number, an email or unknown, and keeps a
 * normalized identifier. Each thread has one reusable instance, obtained from getInstance. parse
 * overwrites all of its state, so results must be read before the next parse on the same thread.
 */
package com.telvovia.sipphone.fcccommon.conference;

import android.util.Patterns;

import com.telvovia.commonlib.utils.PhoneNumberUtils;
import com.telvovia.commonlib.utils.TextUtils;

import java.util.Locale;

public class NetworkIdentifier {

    //Consts
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_PHONE_NUMBER = 1;
    public static final int TYPE_EMAIL = 2;
    //Data members
    private int mType = TYPE_UNKNOWN;
    private String mRawIdentifier = null;
    private String mIdentifier = null;

    //ctrs
    private NetworkIdentifier() {

    }

    /**
     * Threads never share an instance, but every caller on one thread gets the same object.
     */
    public static NetworkIdentifier getInstance() {
        return INSTANCE.get();
    }

    //parse
    public void parse(final String rawIdentifier) {
        // All three fields are reset first, so a failed or empty parse never exposes an earlier
        // result.
        mType = TYPE_UNKNOWN;
        mRawIdentifier = rawIdentifier;
        mIdentifier = null;

        if (!TextUtils.isEmpty(rawIdentifier)) {
            final String s = TextUtils.trim(rawIdentifier);
            if (PhoneNumberUtils.isPossiblePhoneNumber(s)) {
                mType = TYPE_PHONE_NUMBER;
                mIdentifier = s;
            } else {
                // Requires at least one character before '@'. If the trimmed part before it passes
                // isPossiblePhoneNumber, that part becomes the phone identifier and the rest is
                // dropped.
                final int pos = s.indexOf('@');
                if (pos > 0) {
                    final String phoneNumber = TextUtils.trim(s.substring(0, pos));
                    if (PhoneNumberUtils.isPossiblePhoneNumber(phoneNumber)) {
                        mType = TYPE_PHONE_NUMBER;
                        mIdentifier = phoneNumber;
                    } else {
                        // Only here is the whole trimmed string tested as an email. Strings
                        // without a usable '@' that are not phone numbers stay unknown, with a
                        // null identifier.
                        if (Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                            mType = TYPE_EMAIL;
                            // Email identifiers are lower-cased with the root locale.
                            mIdentifier = s.toLowerCase(Locale.ROOT);
                        }
                    }
                }
            }
        }
    }

    //get
    public int getType() {
        return mType;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getRawIdentifier() {
        return mRawIdentifier;
    }

    // Per-thread instance
    private static final ThreadLocal<NetworkIdentifier> INSTANCE = new ThreadLocal<NetworkIdentifier>() {
        @Override
        protected NetworkIdentifier initialValue() {
            return new NetworkIdentifier();
        }
    };
}
