/*
 * Loads font files from the app's assets by adding a style suffix to a family path, keeps each
 * loaded Typeface in a static map keyed by the full path, and applies the result to a TextView.
 * The public applyTypeface reads the view's current style, getTypeface picks the styled file and
 * falls back to the normal one, and the private applyTypeface asks the view to synthesize bold or
 * italic only where the loaded face lacks it.
 */
package com.telvovia.commonlib.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;

public class FontUtils {
    /**
     * Keyed by asset path; only successful loads are stored, so a missing file is tried again on
     * every request.
     */
    private static final HashMap<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

    private static final String NORMAL_POSTFIX = "_normal";
    private static final String BOLD_POSTFIX = "_bold";
    private static final String ITALIC_POSTFIX = "_italic";

    public static Typeface getTypeface(final Context context, final String fontFamilyPath, final int typefaceStyle) {
        Typeface result = null;
        if (Assert.ASSERT(context != null && !TextUtils.isEmpty(fontFamilyPath))) {
            final boolean bold = (typefaceStyle & Typeface.BOLD) != 0;
            final boolean italic = (typefaceStyle & Typeface.ITALIC) != 0;
            if (bold || italic) {
                // Both arguments are evaluated before firstNonNull runs, so the normal file is
                // loaded and cached even when the styled one exists.
                result = CommonUtils.firstNonNull(
                        getTypeface(context.getAssets(), getTypefacePath(fontFamilyPath, typefaceStyle)),
                        getTypeface(context.getAssets(), getTypefacePath(fontFamilyPath, Typeface.NORMAL)));
            } else {
                result = getTypeface(context.getAssets(), getTypefacePath(fontFamilyPath, typefaceStyle));
            }
        }
        return result;
    }

    public static boolean applyTypeface(final TextView text, final String fontFamilyPath) {
        boolean result = false;
        if (Assert.ASSERT(text != null && !TextUtils.isEmpty(fontFamilyPath))) {
            final Typeface typeface = text.getTypeface();
            // A view with no typeface is treated as NORMAL.
            final int style = typeface != null ? typeface.getStyle() : Typeface.NORMAL;
            result = applyTypeface(text, getTypeface(text.getContext(), fontFamilyPath, style), style);
        }
        return result;
    }

    private static boolean applyTypeface(final TextView text, final Typeface typeface, final int typefaceStyle) {
        final boolean result;
        if (typeface != null) {
            int paint_flags = 0;
            // Flags are set only for style the face lacks: a bold request served by the _normal
            // fallback gets synthetic bold, while a real _bold face gets no extra flag.
            if ((typefaceStyle & Typeface.BOLD) != 0 && !typeface.isBold()) {
                paint_flags |= Typeface.BOLD;
            }
            if ((typefaceStyle & Typeface.ITALIC) != 0 && !typeface.isItalic()) {
                paint_flags |= Typeface.ITALIC;
            }
            text.setTypeface(typeface, paint_flags);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Example: fonts/Sans with BOLD|ITALIC gives fonts/Sans_bold_italic; with NORMAL it gives
     * fonts/Sans_normal.
     */
    private static String getTypefacePath(final String fontFamilyPath, final int typefaceStyle) {
        String typefacePath = fontFamilyPath;
        if ((typefaceStyle & Typeface.BOLD) != 0 || (typefaceStyle & Typeface.ITALIC) != 0) {
            if ((typefaceStyle & Typeface.BOLD) != 0) {
                typefacePath += BOLD_POSTFIX;
            }
            if ((typefaceStyle & Typeface.ITALIC) != 0) {
                typefacePath += ITALIC_POSTFIX;
            }
        } else {
            typefacePath += NORMAL_POSTFIX;
        }
        return typefacePath;
    }

    private static Typeface getTypeface(final AssetManager am, final String typefacePath) {
        Typeface result = sTypefaces.get(typefacePath);
        if (result == null) {
            try {
                result = Typeface.createFromAsset(am, typefacePath);
                if (result != null) {
                    sTypefaces.put(typefacePath, result);
                }
            } catch (Exception e) {
            }
        }
        return result;
    }
}
