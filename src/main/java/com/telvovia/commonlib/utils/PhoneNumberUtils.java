/*
 * Normalizes, validates and formats phone number strings. uniform walks a number one character at
 * a time. It keeps digits and one leading '+', drops whitespace and delimiters, rewrites known
 * extension prefixes to a single separator, and keeps control characters only after an extension;
 * rule bit flags decide whether the '+' and the extension survive. format, isE164,
 * isPhoneNumberContainsCountryCallingCode and the country-code extraction all begin from uniform's
 * output, and format then passes the raw input to libphonenumber. Extension detection always goes
 * through getExtensionPrefixAt. uniform and extractExtension share one per-thread StringBuilder,
 * which they clear before each use.
 */
package com.telvovia.commonlib.utils;

import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class PhoneNumberUtils {

    /**
     * Bits for uniform, combined with OR. REMOVE_INT_SIGN (1) drops every '+', and
     * REMOVE_EXTENSION (2) stops the scan at the first extension prefix. BASE_NUMBER is
     * REMOVE_EXTENSION alone, so it keeps the '+'. E164 is 3, which leaves only digits.
     */
    public static final int UNIFORM_RULE_REMOVE_INT_SIGN = 1;
    public static final int UNIFORM_RULE_REMOVE_EXTENSION = 1 << 1;
    public static final int UNIFORM_RULE_BASE_NUMBER = UNIFORM_RULE_REMOVE_EXTENSION;
    public static final int UNIFORM_RULE_E164 = UNIFORM_RULE_BASE_NUMBER | UNIFORM_RULE_REMOVE_INT_SIGN;

    /**
     * Bit for extractExtension that returns only the extension's digits instead of the raw tail
     * that starts at the prefix.
     */
    public static final int EXTENSION_RULE_EXTRACT_DIGITS = 1;

    /**
     * Region for bare 10-digit numbers in format and for the reparse in
     * extractAndFormatNationalPhoneNumber; Locale.US.getCountry() is "US".
     */
    private static final String DEFAULT_COUNTRY_CODE = Locale.US.getCountry();

    public static final char INTERNATIONAL_SIGN = '+';
    /**
     * Separators that uniform drops and isPossiblePhoneNumber accepts anywhere: slash, dot,
     * parentheses, em dash, en dash, hyphen and space.
     */
    public static final String DELIMITERS = "/.()\u2014\u2013- ";
    /**
     * '#', ',' and ';' are also extension prefixes and are matched as prefixes first, so in
     * uniform and isPossiblePhoneNumber only '*' reaches the control branch.
     */
    public static final String CONTROLS = "*#,;";

    /**
     * getExtensionPrefixAt returns the first entry that matches, so ";ext=" must come before ";"
     * to be recognized whole. Every prefix except ";" is rewritten as ",". Example:
     * uniform("555-1234 x12") drops '-' and the space, turns 'x' into ',', and gives "5551234,12".
     */
    private static final ExtensionPrefix[] EXTENSION_PREFIXES = {
            new ExtensionPrefix(";ext=", ","),
            new ExtensionPrefix("ext.", ","),
            new ExtensionPrefix("x", ","),
            new ExtensionPrefix("#", ","),
            new ExtensionPrefix(",", ","),
            new ExtensionPrefix(";", ";"),
    };

    /**
     * Pairs a prefix as it may be typed with the separator uniform writes in its place.
     */
    private static class ExtensionPrefix {

        public final String mPrefix;
        public final String mUniformPrefix;

        public ExtensionPrefix(final String prefix, final String uniformPrefix) {
            mPrefix = prefix;
            mUniformPrefix = uniformPrefix;
        }
    }

    /**
     * Delegates with a null country code, so the region is chosen by completeCountryCode; retrying
     * long numbers with a '+' is enabled.
     */
    public static String format(final String phoneNumber) {
        return PhoneNumberUtils.format(phoneNumber, null, true);
    }

    public static String format(final String phoneNumber, final String countryCode) {
        return PhoneNumberUtils.format(phoneNumber, countryCode, true);
    }

    /**
     * Returns the input unchanged unless one branch formats it, and also when any exception is
     * thrown. The digit count comes from the base number, with the extension cut off and the '+'
     * excluded. A '+' number is parsed against countryCode or the fallback from
     * completeCountryCode. Exactly 10 digits are parsed as US whatever countryCode says. More than
     * 10 digits with completeIntegralNumber set are retried with '+' prepended. Numbers with 1 to
     * 9 digits stay unformatted.
     */
    public static String format(final String phoneNumber, final String countryCode, final boolean completeIntegralNumber) {
        String result = phoneNumber;
        final String baseNumber = PhoneNumberUtils.uniform(phoneNumber, UNIFORM_RULE_BASE_NUMBER);
        try {
            final boolean isInternationalNumber = !TextUtils.isEmpty(baseNumber) && baseNumber.charAt(0) == INTERNATIONAL_SIGN;
            // Example: "+1 (555) 123-4567 x9" gives the base "+15551234567", which has 12
            // characters and 11 digits, so the international branch runs.
            final int numDigits = TextUtils.isEmpty(baseNumber) ? 0 : baseNumber.length() - (isInternationalNumber ? 1 : 0);
            if (numDigits > 0) {
                final String completeAreaCode = completeCountryCode(countryCode);
                if (isInternationalNumber) {
                    // The trimmed raw input, extension included, is what gets parsed;
                    // formatInOriginalFormat keeps the layout the user typed where libphonenumber
                    // can.
                    final Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parseAndKeepRawInput(TextUtils.trim(phoneNumber), completeAreaCode);
                    result = PhoneNumberUtil.getInstance().formatInOriginalFormat(number, completeAreaCode);
                } else if (numDigits == 10) {
                    final Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parseAndKeepRawInput(TextUtils.trim(phoneNumber), DEFAULT_COUNTRY_CODE);
                    result = PhoneNumberUtil.getInstance().formatInOriginalFormat(number, DEFAULT_COUNTRY_CODE);
                } else if (numDigits > 10 && completeIntegralNumber) {
                    // Example: "4420 7946 0000" has 12 digits and no '+', so "+4420 7946 0000" is
                    // parsed as an international number.
                    final StringBuilder sb = new StringBuilder();
                    sb.append(INTERNATIONAL_SIGN);
                    sb.append(TextUtils.trim(phoneNumber));
                    final Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parseAndKeepRawInput(sb.toString(), completeAreaCode);
                    // The retry is accepted only when parsing produced a country code; otherwise
                    // result stays the raw input.
                    if (number.hasCountryCode()) {
                        result = PhoneNumberUtil.getInstance().formatInOriginalFormat(number, completeAreaCode);
                    }
                }
            }
        } catch (final Exception e) {
            // The number is returned unformatted.
        }
        return result;
    }

    /**
     * With rules 0, the '+' and the extension are kept and only separators are normalized.
     */
    public static String uniform(final String phoneNumber) {
        return uniform(phoneNumber, 0);
    }

    /**
     * Returns the same instance when it is empty or already uniform, and a new string otherwise.
     * Any character that is not whitespace, '+', a digit, an extension prefix, a control or a
     * delimiter ends the scan, so trailing text is cut off: "555 1234 call" gives "5551234".
     */
    public static String uniform(final String phoneNumber, final int rules) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return phoneNumber;
        }

        // The builder is reused per thread and still holds the previous call's text, so it must be
        // cleared first.
        final StringBuilder numberBuilder = STRING_BUILDER.get();
        numberBuilder.setLength(0);
        int digits = 0;
        boolean foundInternationalSign = false;
        boolean foundExtension = false;

        for (int i = 0; i < phoneNumber.length() ; i++) {
            // Char to process.
            final char phoneChar = phoneNumber.charAt(i);

            // Skip whitespaces.
            if (Character.isWhitespace(phoneChar)) {
                continue;
            }

            // Handle international sign.
            else if (phoneChar == INTERNATIONAL_SIGN) {
                // A second '+', or one after digits, is skipped without ending the scan.
                if (!foundInternationalSign && digits == 0 && (rules & UNIFORM_RULE_REMOVE_INT_SIGN) == 0) {
                    foundInternationalSign = true;
                    numberBuilder.append(phoneChar);
                }
            }

            // Handle digits.
            else if (Character.isDigit(phoneChar)) {
                ++digits;
                numberBuilder.append(phoneChar);
            }

            else {
                final ExtensionPrefix extensionPrefix = getExtensionPrefixAt(phoneNumber, i);
                if (extensionPrefix != null) {
                    // Marks that control characters may be kept from here on.
                    foundExtension = true;

                    if ((rules & UNIFORM_RULE_REMOVE_EXTENSION) != 0) {
                        // Everything from the first extension prefix onward is discarded; this is
                        // how the base number is produced.
                        break;
                    }

                    // Some prefixes may have a length > 1, for instance ";ext=" "ext.".
                    // But we need single character.
                    // Prepare index of the next phone number token.
                    if (extensionPrefix.mPrefix.length() > 1) {
                        // Skips the rest of a multi-character prefix, and the loop's i++ steps
                        // past its last character; for ";ext=", i moves on by 4 and then 1.
                        i += extensionPrefix.mPrefix.length() - 1;
                    }
                    // Add uniformed prefix.
                    numberBuilder.append(extensionPrefix.mUniformPrefix);
                }

                // Keep controls only after an extension is found.
                else if (CONTROLS.indexOf(phoneChar) != -1) {
                    if (foundExtension) {
                        numberBuilder.append(phoneChar);
                    }
                }

                // Drop delimiters.
                else if (DELIMITERS.indexOf(phoneChar) != -1) {
                    // Delimiters can occur before an extension.
                    // Drop it.
                }

                // Stop on invalid char.
                else {
                    break;
                }
            }
        }

        // Phone number has already uniformed.
        if (phoneNumber.length() == numberBuilder.length()) {
            // Compares character by character against the builder so that no String is created
            // just to find out the input was already uniform.
            boolean equals = true;
            for (int i = 0; i < phoneNumber.length(); ++i) {
                if (phoneNumber.charAt(i) != numberBuilder.charAt(i)) {
                    equals = false;
                    break;
                }
            }
            if (equals) {
                return phoneNumber;
            }
        }

        return numberBuilder.toString();
    }

    public static boolean isPossiblePhoneNumber(final String phoneNumber) {
        return PhoneNumberUtils.isPossiblePhoneNumber(phoneNumber, 1);
    }

    /**
     * Accepts only whitespace, one '+' as the first non-whitespace character, digits, extension
     * prefixes after at least one digit, controls after digits and an extension, and delimiters.
     * Any other character rejects the whole string instead of ending the scan as uniform does.
     * Extension digits count toward requiredDigits. Example: "+1 555" with requiredDigits 4 has 4
     * digits and is true, while "5+1" is false.
     */
    public static boolean isPossiblePhoneNumber(final String phoneNumber, int requiredDigits) {
        boolean result = false;

        if (!TextUtils.isEmpty(phoneNumber)) {
            boolean foundInternationalSign = false;
            boolean foundExtension = false;
            int digits = 0;
            int chars = 0;

            for (int i = 0; i < phoneNumber.length() ; i++) {
                // Char to process.
                final char phoneChar = phoneNumber.charAt(i);

                // Skip whitespaces.
                if (Character.isWhitespace(phoneChar)) {
                    continue;
                }

                // Handle international sign.
                else if (phoneChar == INTERNATIONAL_SIGN) {
                    // Must be the first char.
                    if (foundInternationalSign || chars != 0) {
                        // chars counts non-whitespace tokens seen so far, so even a delimiter
                        // before the '+', as in "(+1", rejects the string.
                        return result;
                    }
                    foundInternationalSign = true;
                }

                // Handle digits.
                else if (Character.isDigit(phoneChar)) {
                    ++digits;
                }

                else {
                    // Handle extension prefix.
                    final ExtensionPrefix extensionPrefix = getExtensionPrefixAt(phoneNumber, i);
                    if (extensionPrefix != null) {
                        foundExtension = true;
                        if (digits <= 0) {
                            return result;
                        }
                        // Some prefixes may have a length > 1, for instance ";ext=" "ext.".
                        // But we need single character.
                        // Prepare index of the next phone number token.
                        if (extensionPrefix.mPrefix.length() > 1) {
                            // A multi-character prefix counts as a single token in chars.
                            i += extensionPrefix.mPrefix.length() - 1;
                        }
                    }

                    // Might be a control or delimiter after extension.
                    else if (CONTROLS.indexOf(phoneChar) != -1) {
                        // Cannot be before digits and extension.
                        if (digits == 0 || !foundExtension) {
                            return result;
                        }
                    } else if (DELIMITERS.indexOf(phoneChar) != -1) {
                        // That is OK, nothing to do.
                    } else {
                        return result;
                    }
                }

                ++chars;
            }

            // Math.max makes a requiredDigits of 0 or less still require one digit.
            result = digits >= Math.max(requiredDigits, 1);
        }

        return result;
    }

    /**
     * True only when something follows the '+' in the base number: "+ x12" reduces to "+" and
     * gives false.
     */
    public static boolean isPhoneNumberContainsCountryCallingCode(final String phoneNumber) {
        final String baseNum = PhoneNumberUtils.uniform(phoneNumber, UNIFORM_RULE_BASE_NUMBER);
        return baseNum.length() > 1 && baseNum.charAt(0) == INTERNATIONAL_SIGN;
    }

    public static CountriesCallingCodes.CountryCallingCode extractCountryCallingCode(final String phoneNumber) {
        final String baseNum = PhoneNumberUtils.uniform(phoneNumber, UNIFORM_RULE_BASE_NUMBER);
        return extractCountryCallingCodeFromBasePhoneNumber(baseNum);
    }

    /**
     * Reads up to seven digits after the '+' (indices 1 to 7, bounded by the length cap of 8) into
     * an int. It then looks the value up and drops the last digit until CountriesCallingCodes
     * finds a match, so the longest known prefix wins. Example: "+4420794600" reads 4420794 and
     * tries 4420794, 442079, 44207 and so on down to 4.
     */
    private static CountriesCallingCodes.CountryCallingCode extractCountryCallingCodeFromBasePhoneNumber(final String basePhoneNumber) {
        if (TextUtils.isEmpty(basePhoneNumber) || basePhoneNumber.charAt(0) != INTERNATIONAL_SIGN) {
            return null;
        }

        int integer = 0;
        int length = Math.min(basePhoneNumber.length(), 8);
        for (int i = 1; i < length; ++i) {
            final char ch = basePhoneNumber.charAt(i);
            if (!Character.isDigit(ch)) {
                Assert.ASSERT();
                break;
            }

            // Only a zero right after the '+' stops the loop; it leaves integer at 0, so the
            // lookup loop is skipped and null is returned.
            if (integer <= 0 && ch == '0') {
                break;
            }

            integer *= 10;
            integer += (ch - '0');
        }

        while (integer > 0) {
            final CountriesCallingCodes.CountryCallingCode countryCallingCode = CountriesCallingCodes.findCountryCallingCode(integer);
            if (countryCallingCode != null) {
                return countryCallingCode;
            }
            integer /= 10;
        }

        return null;
    }

    /**
     * Keeps a leading '+' and cuts the number at its extension.
     */
    public static String extractBasePhoneNumber(final String phoneNumber) {
        return PhoneNumberUtils.uniform(phoneNumber, UNIFORM_RULE_BASE_NUMBER);
    }

    /**
     * Formats with format, then reparses that text with US as the default region and renders it in
     * NATIONAL form, so a '+' number loses its country calling code. If the formatted text is
     * empty or the reparse throws, the raw input is returned, not the formatted text.
     */
    public static String extractAndFormatNationalPhoneNumber(final String phoneNumber, final String countryCode, final boolean completeIntegralNumber) {
        final String formattedNumber = format(phoneNumber, countryCode, completeIntegralNumber);
        String result = phoneNumber;
        if (!TextUtils.isEmpty(formattedNumber)) {
            try {
                final Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse(formattedNumber, DEFAULT_COUNTRY_CODE);
                result = PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            }
            catch (Exception e) {
                // Suppress
            }
        }
        return result;
    }

    /**
     * The uniform rules run on the national form; for example, UNIFORM_RULE_E164 reduces "(555)
     * 123-4567" to "5551234567".
     */
    public static String extractAndUniformNationalPhoneNumber(final String phoneNumber, final String countryCode, final boolean completeIntegralNumber, final int uniformRules) {
        String number = extractAndFormatNationalPhoneNumber(phoneNumber, countryCode, completeIntegralNumber);
        number = PhoneNumberUtils.uniform(number, uniformRules);
        return number;
    }

    public static String extractExtension(final String phoneNumber) {
        return extractExtension(phoneNumber, 0);
    }

    /**
     * Finds the first index where any extension prefix starts and returns the tail from there,
     * prefix included. With EXTENSION_RULE_EXTRACT_DIGITS it returns only that tail's digits, or
     * null if it has none. Text before the prefix is not validated. Example: "555-1234 ext.12#"
     * gives "ext.12#", or "12" with the digits rule; with no prefix the result is null.
     */
    public static String extractExtension(final String phoneNumber, final int rules) {
        // Result.
        String result = null;

        // The phone number must not be empty.
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Extension starts at.
            int extensionStartsAt = -1;

            for (int i = 0; i < phoneNumber.length() ; i++) {
                // Handle extension prefix.
                final ExtensionPrefix extensionPrefix = getExtensionPrefixAt(phoneNumber, i);
                if (extensionPrefix != null) {
                    extensionStartsAt = i;
                    break;
                }
            }

            // Copy extension string.
            if (extensionStartsAt >= 0) {
                if ((rules & EXTENSION_RULE_EXTRACT_DIGITS) != 0) {
                    // Uses the same thread-local builder as uniform, cleared here and copied out
                    // by toString.
                    final StringBuilder sb = STRING_BUILDER.get();
                    sb.setLength(0);
                    for (int i = extensionStartsAt; i < phoneNumber.length(); ++i) {
                        final char ch = phoneNumber.charAt(i);
                        if (Character.isDigit(ch)) {
                            sb.append(ch);
                        }
                    }
                    result = sb.length() > 0 ? sb.toString() : null;
                } else {
                    result = phoneNumber.substring(extensionStartsAt);
                }
            }
        }

        // Result.
        return result;
    }

    /**
     * Uses the fully qualified name because the platform class has the same simple name as this
     * one.
     */
    public static boolean compare(final String a, final String b) {
        return android.telephony.PhoneNumberUtils.compare(a, b);
    }

    public static boolean compare(final Context context, final String a, final String b) {
        return android.telephony.PhoneNumberUtils.compare(context, a, b);
    }

    public static boolean isInternationalSign(final char ch) {
        return ch == INTERNATIONAL_SIGN;
    }

    public static boolean isDelimiter(final char ch) {
        return DELIMITERS.indexOf(ch) != -1;
    }

    public static boolean isControl(final char ch) {
        return CONTROLS.indexOf(ch) != -1;
    }

    /**
     * Requires an exact match with one of the listed spellings, so "ext." is true and "ext" is
     * false.
     */
    public static boolean isExtensionPrefix(final String s) {
        boolean result = false;
        if (!TextUtils.isEmpty(s)) {
            for (int i = 0; i < EXTENSION_PREFIXES.length; ++i) {
                final ExtensionPrefix extensionPrefix = EXTENSION_PREFIXES[i];
                if (TextUtils.equals(s, extensionPrefix.mPrefix)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Strips the '+', the extension and separators, then accepts 1 to 15 remaining digits; the
     * input need not have had a '+'. Example: "555-1234" becomes "5551234" and is true.
     */
    public static boolean isE164(final String phoneNumber) {
        final String e164 = PhoneNumberUtils.uniform(phoneNumber, UNIFORM_RULE_E164);

        // E164 format must start with the '+' sign but this char is removed
        // after PhoneNumberUtils.uniform(...). So the number must contain
        // at least 1 digit and at most 15 digits.

        boolean result = !TextUtils.isEmpty(e164);
        if (result) {
            result = e164.length() < 16;
        }

        return result;
    }

    /**
     * Returns the first entry in array order whose spelling starts at index, or null.
     * String.startsWith is case-sensitive, so "Ext." does not match.
     */
    private static ExtensionPrefix getExtensionPrefixAt(final String phoneNumber, final int index) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            for (int i = 0; i < EXTENSION_PREFIXES.length; ++i) {
                final ExtensionPrefix extensionPrefix = EXTENSION_PREFIXES[i];
                if (phoneNumber.startsWith(extensionPrefix.mPrefix, index)) {
                    return extensionPrefix;
                }
            }
        }
        return null;
    }

    /**
     * An empty ISO code falls back to the default locale's country.
     */
    private static String completeCountryCode(final String countryIsoCode) {
        return TextUtils.isEmpty(countryIsoCode) ? Locale.getDefault().getCountry() : countryIsoCode;
    }

    /**
     * One builder per thread, shared by uniform and extractExtension; each clears it before use
     * and returns a copy of its contents.
     */
    private static final ThreadLocal<StringBuilder> STRING_BUILDER = new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
            return new StringBuilder();
        }
    };
}
