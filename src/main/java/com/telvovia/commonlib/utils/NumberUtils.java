package com.telvovia.commonlib.utils;

/**
 * Number Utils - provides useful methods to work with numbers
 */
public class NumberUtils {
    /**
     * Delimiters
     */
    public static final String DELIMITERS = "—–-";

    /**
     * One builder per thread, reused on every call. The builder returned by doExtractNumber is
     * valid only until the next call on the same thread, so callers must copy it first.
     */
    private static final ThreadLocal<StringBuilder> STRING_BUILDER =
            new ThreadLocal<StringBuilder>() {
                @Override
                protected StringBuilder initialValue() {
                    return new StringBuilder();
                }
            };

    // ============================================================================================
    // Private methods
    // ============================================================================================
    private static StringBuilder doExtractNumber(CharSequence number) {
        final StringBuilder sb = STRING_BUILDER.get();
        // Null is treated as an empty sequence.
        final int length = number != null ? number.length() : 0;

        // Clears the text left over from the previous call on this thread.
        sb.delete(0, sb.length());

        for (int i = 0; i < length; i++) {
            final char ch = number.charAt(i);
            // Character.isDigit also accepts non-ASCII Unicode digits, which are kept as they are.
            if (Character.isDigit(ch)) {
                sb.append(ch);
            }
        }

        return sb;
    }

    // ============================================================================================
    // Public methods
    // ============================================================================================

    public static String extractNumber(CharSequence number) {
        // Null in gives null out. Input without digits gives "".
        return number != null ? doExtractNumber(number).toString() : null;
    }


    /**
     * @param number
     *            to process
     * @param strictCheck
     *            if true and there is any invalid symbol, then false will be returned. This option
     *            is usable for outgoing dtmf characters, phone numbers, etc.
     * @return true if this is a string of numeric digits, optionally cleared by DELIMITERS and
     *         whitespace
     */
    public static boolean isNumber(CharSequence number, boolean strictCheck) {
        final int length = number != null ? number.length() : 0;
        boolean isNumeric = false;

        for (int i = 0; i < length; i++) {
            final char ch = number.charAt(i);
            // The result is true only if at least one digit was seen and nothing disallowed.
            // Empty, null or delimiter-only input gives false. "555-1234" is false with
            // strictCheck and true without it.
            if (Character.isDigit(ch)) {
                isNumeric = true;
            } else if (!strictCheck && (Character.isWhitespace(ch) || DELIMITERS.indexOf(ch) >= 0)) {
                continue;
            } else {
                isNumeric = false;
                break;
            }
        }
        return isNumeric;
    }


    /**
     * Returns formatted string representation of the specified phone number. The number is cleared
     * from all characters except digits. And result is built as: "(N#)-(N#)-(N#)", where (N#)
     * - is the number with N digits count. N is specified as an argument. If the number length is
     * not a multiple of the specified N, then the number is considered as not well formatted and no
     * "-" delimiters are added to the result string.
     *
     * @param number
     *            to be formatted
     * @param countPerBlock
     *            the amount of digits between delimiters
     * @return formatted representation of the number or null if the specified number is null
     */
    public static String formatNumber(CharSequence number, int countPerBlock) {
        String result = null;
        if (number != null) {
            StringBuilder sb = doExtractNumber(number);
            // delimiters are added only when the digits count is a multiple of N
            if (sb.length() % countPerBlock == 0) {
                // Inserting right to left leaves earlier positions unshifted. For example,
                // "123456" with N=3 becomes "123-456", while 10 digits with N=3 stay undelimited.
                for (int i = sb.length() - countPerBlock; i > 0; i -= countPerBlock) {
                    sb.insert(i, '-');
                }
            }
            // The copy detaches the result from the shared per-thread builder.
            result = sb.toString();
        }
        return result;
    }


    /**
     * Parses an integer. Doesn't throw exception.
     *
     * @param integerString
     *            to parse
     * @param defaultValue
     *            value returned if integerString could not be parsed
     * @return parsed object or default value
     */
    public static int parseInt(String integerString, int radix, int defaultValue) {
        try {
            // Null, empty, out-of-range, malformed input and an invalid radix all throw
            // NumberFormatException, which the catch turns into defaultValue.
            return Integer.parseInt(integerString, radix);
        } catch (Exception e) {
            return defaultValue;
        }
    }


    public static int parseInt(String integerString, int defaultValue) {
        return parseInt(integerString, 10, defaultValue);
    }


    /**
     * Parses a long. Doesn't throw exception.
     *
     * @param longString
     *            to parse
     * @param defaultValue
     *            value returned if longString could not be parsed
     * @return parsed object or default value
     */
    public static long parseLong(String longString, int radix, long defaultValue) {
        try {
            return Long.parseLong(longString, radix);
        } catch (Exception e) {
            return defaultValue;
        }
    }


    public static long parseLong(String longString, long defaultValue) {
        return parseLong(longString, 10, defaultValue);
    }


    /**
     * Calculates the amount of digits (not including minus sign) that are in the provided number
     *
     * @param number
     *            to take into account
     * @return number of digits
     */
    public static int getDigitsCount(long number) {
        int count = 0;
        // The do-while counts 0 as one digit. Division truncates toward zero, so -123 gives 3 and
        // Long.MIN_VALUE gives 19.
        do {
            ++count;
            number /= 10;
        } while (number != 0);
        return count;
    }


    /**
     * Converts number to string with the specified preceding zeros. Note that if there are more
     * digits than zeros, then zeros are ignored.
     *
     * @param number
     *            to process
     * @param zerosCount
     *            the number of zeros that should be inserted if needed
     * @return string representation of the number
     */
    public static String numberToString(long number, int zerosCount) {
        // For example, numberToString(42, 5) gives "00042" and numberToString(12345, 3) gives
        // "12345".
        final char[] chars = new char[(number < 0 ? 1 : 0)
                + Math.max(getDigitsCount(number), zerosCount)];
        numberToChars(number, chars, 0, zerosCount, null, null);
        return String.valueOf(chars);
    }


    public static int numberToChars(long number, char[] array, int start) {
        return numberToChars(number, array, start, 0, null, null);
    }


    public static int numberToChars(long number, char[] array, int start, int zeros, String prefix,
            String suffix) {
        // Nothing is written and 0 is returned for a null array or a start outside the array.
        if ((array == null) || (start < 0) || (start >= array.length)) {
            return 0;
        }

        final int digitsCount = getDigitsCount(number);
        final int minus = number < 0 ? 1 : 0;
        final boolean negative = number < 0;

        // The zeros value pads only the digits. The minus sign, prefix and suffix add to it. For
        // example, -7 with zeros 3 and prefix "[", suffix "]" needs 6 chars: "[-007]".
        int charsCount = minus + ((digitsCount < zeros) ? zeros : digitsCount);
        if (prefix != null) {
            charsCount += prefix.length();
        }
        if (suffix != null) {
            charsCount += suffix.length();
        }

        // Characters are written right to left from the last position. Positions at or past the
        // array end are skipped, so a short array keeps the left part.
        int i = start + charsCount - 1;

        if (suffix != null) {
            for (int s = suffix.length() - 1; s >= 0; --s, --i) {
                if (i < array.length) {
                    array[i] = suffix.charAt(s);
                } else if (i < start) {
                    Assert.ASSERT();
                    break;
                }
            }
        }

        do {
            if (i < array.length) {
                // Taking the absolute value of each remainder handles negative numbers, including
                // Long.MIN_VALUE, without negating the whole number.
                array[i] = (char) ('0' + Math.abs(number % 10));
            } else if (i < start) {
                Assert.ASSERT();
                break;
            }
            --i;
            // Each digit uses up one padding slot, so the loop below fills only the leading zeros
            // still missing.
            --zeros;
            number /= 10;
        } while (number != 0);

        while (zeros > 0) {
            if (i < array.length) {
                array[i] = '0';
            } else if (i < start) {
                Assert.ASSERT();
                break;
            }
            --i;
            --zeros;
        }

        if (negative) {
            if ((i >= start) && (i < array.length)) {
                array[i] = '-';
                --i;
            }
        }

        if (prefix != null) {
            for (int p = prefix.length() - 1; p >= 0; --p, --i) {
                if (i < array.length) {
                    array[i] = prefix.charAt(p);
                } else if (i < start) {
                    Assert.ASSERT();
                    break;
                }
            }
        }

        // Reports the full width, clipped to the room after start. For example, 6 chars with only
        // 4 slots left gives 4.
        return Math.min(charsCount, array.length - start);
    }
}
