/*
 * Image view that displays a country flag drawable looked up by ISO code, and falls back to a
 * caller-supplied drawable when no matching resource is found.
 */
package com.telvovia.sipphone.fcccommon.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.telvovia.commonlib.ui.views.ExtendedImageView;

import java.util.Locale;

public class CountryFlagImageView extends ExtendedImageView {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public CountryFlagImageView(Context context) {
        super(context);
        init();
    }

    public CountryFlagImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CountryFlagImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Routines
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void init() {
    }

    public void setCountryIsoCode(final String countryIsoCode, final int defaultImageResId) {
        final int resId = getFlagResId(getContext(), countryIsoCode);
        // Zero means no matching drawable, so the fallback image is shown.
        if (resId != 0) {
            setImageResource(resId);
        } else {
            setImageResource(defaultImageResId);
        }
    }

    /**
     * Looks up a drawable named "country_flag_" plus the lowercased code in the app's own package,
     * for example "DE" → "country_flag_de". Returns 0 for a null or empty code, a missing resource
     * or any exception.
     */
    public static int getFlagResId(final Context context, final String countryIsoCode) {
        if (!TextUtils.isEmpty(countryIsoCode)) {
            try {
                // Locale.ROOT keeps the lowercasing the same on every device locale.
                final String resourceName = "country_flag_" + countryIsoCode.toLowerCase(Locale.ROOT);
                return context.getResources().getIdentifier(
                        resourceName, "drawable", context.getPackageName());
            } catch (final Exception ignored) {
            }
        }

        return 0;
    }
}
