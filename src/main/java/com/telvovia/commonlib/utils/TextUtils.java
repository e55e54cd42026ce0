/*
 * Null-tolerant string helpers plus a parser that replaces [drawable=name] markers in text with
 * image spans. The two trim overloads share getTrimBounds, which finds the range left after
 * removing leading and trailing characters at or below a space and packs it with DoubleInt; trim
 * returns the input itself when nothing needs removing.
 */
package com.telvovia.commonlib.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {

    public static boolean isEmpty(final CharSequence str) {
        return ((str == null) || (str.length() == 0));
    }

    public static String notNull(final String value) {
        return ((value == null) ? "" : value);
    }

    public static boolean equals(final CharSequence a, final CharSequence b) {
        return android.text.TextUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(final String a, final String b) {
        // If either side is null, the result is true only when both are null.
        return (((a != null) && (b != null)) ? a.equalsIgnoreCase(b) : android.text.TextUtils.equals(a, b));
    }

    public static boolean contains(final String what, final String str) {
        return ((what != null) && (str != null) && what.contains(str));
    }

    public static boolean containsIgnoreCase(final String what, final String str) {
        // The length check rejects a longer search string without case folding; case is folded
        // with the default locale.
        if ((what != null) && (str != null) && (what.length() >= str.length())) {
            final Locale locale = Locale.getDefault();
            return what.toUpperCase(locale).contains(str.toUpperCase(locale));
        }
        return false;
    }

    public static String trim(final String value) {
        final long bounds = getTrimBounds(value);
        final int first = DoubleInt.decodeFirstInt(bounds);
        final int second = DoubleInt.decodeSecondInt(bounds);
        // Bounds of -1 mean null or empty input, which is returned unchanged, and bounds covering
        // the whole value return the same instance; for "  ab " the bounds are 2 and 4, giving
        // "ab".
        if ((first != -1) && (second != -1) && ((first != 0) || (second != value.length()))) {
            return value.substring(first, second);
        }
        return value;
    }

    public static CharSequence trim(final CharSequence value) {
        final long bounds = getTrimBounds(value);
        final int first = DoubleInt.decodeFirstInt(bounds);
        final int second = DoubleInt.decodeSecondInt(bounds);
        if ((first != -1) && (second != -1) && ((first != 0) || (second != value.length()))) {
            return value.subSequence(first, second);
        }
        return value;
    }

    // Packs the start (inclusive) and end (exclusive) of the trimmed range, or -1/-1 for empty input
    private static long getTrimBounds(final CharSequence value) {
        final int length = ((value != null) ? value.length() : 0);
        long result;
        if (length > 0) {
            int st = 0;
            int end = length - 1;
            // For an all-blank "   ", st reaches 3 and the second loop stops at once, giving
            // bounds 3 and 3 and an empty result.
            while ((st <= end) && (value.charAt(st) <= ' ')) {
                ++st;
            }
            while ((end >= st) && (value.charAt(end) <= ' ')) {
                --end;
            }
            result = DoubleInt.encode(st, end + 1);
        } else {
            result = DoubleInt.encode(-1, -1);
        }
        return result;
    }

    public static Spannable convertTextToImgSpannable(final Context context, final String text) {
        final Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
        // Matches the literal text "[drawable=", then a name of letters, digits and underscores,
        // then "]".
        final Pattern pattern = Pattern.compile("\\Q[drawable=\\E([a-zA-Z0-9_]+?)\\Q]\\E");
        final Matcher matcher = pattern.matcher(spannable);

        while (matcher.find()) {
            // Drops image spans lying wholly inside the match, stopping at the first one that
            // reaches outside it.
            for (final ImageSpan span : spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class)) {
                if ((spannable.getSpanStart(span) >= matcher.start()) && (spannable.getSpanEnd(span) <= matcher.end())) {
                    spannable.removeSpan(span);
                } else {
                    break;
                }
            }

            final String name = TextUtils.trim(spannable.subSequence(matcher.start(1), matcher.end(1)).toString());
            // The name is resolved as a drawable in the app's own package.
            final int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            spannable.setSpan(new ImageSpan(context, id), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
