package com.telvovia.commonlib.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Conversions between dimension units.
 */
public class Dimension {

    /**
     * Converts density-independent pixels to pixels with the context's display metrics, rounded
     * to the nearest pixel.
     */
    public static int dpToPixels(final Context context, final float dp) {
        final float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
        return Math.round(pixels);
    }
}
