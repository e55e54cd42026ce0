package com.telvovia.commonlib.utils;

/**
 * Hex string forms of byte arrays: two lower-case hex digits per byte, high digit first.
 */
public class HexUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * For example, {0x0F, (byte) 0xA0} gives "0fa0".
     */
    public static String encodeHexString(final byte[] data) {
        final char[] result = new char[data.length * 2];
        for (int i = 0; i < data.length; ++i) {
            final int value = data[i] & 0xFF;
            result[i * 2] = HEX_DIGITS[value >>> 4];
            result[i * 2 + 1] = HEX_DIGITS[value & 0x0F];
        }
        return new String(result);
    }

    /**
     * Accepts upper- and lower-case digits. An odd length or a non-hex character throws
     * IllegalArgumentException.
     */
    public static byte[] decodeHexString(final String hexString) {
        final int length = hexString.length();
        if ((length % 2) != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + length);
        }
        final byte[] result = new byte[length / 2];
        for (int i = 0; i < result.length; ++i) {
            final int high = Character.digit(hexString.charAt(i * 2), 16);
            final int low = Character.digit(hexString.charAt(i * 2 + 1), 16);
            if ((high < 0) || (low < 0)) {
                throw new IllegalArgumentException("Invalid hex digit at " + (i * 2));
            }
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }
}
