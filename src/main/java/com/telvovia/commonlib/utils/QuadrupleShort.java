/*
 * Packs four 16-bit shorts into one long, with the first in the top 16 bits and the fourth in the
 * lowest, and recovers each one by shifting and masking.
 */
package com.telvovia.commonlib.utils;

public final class QuadrupleShort {

    private QuadrupleShort() {

    }

    /**
     * The three shifts push a's sign extension out of the top. Masking b, c and d keeps their sign
     * bits from overwriting higher fields. Example: (1, -1, 0, 2) encodes to 0x0001FFFF00000002.
     */
    public static long encode(final short a, final short b, final short c, final short d) {
        long out = a;
        out <<= 16;
        out |= (b & 0xffff);
        out <<= 16;
        out |= (c & 0xffff);
        out <<= 16;
        out |= (d & 0xffff);
        return out;
    }

    /**
     * The arithmetic shift sign-extends, but the mask and the cast back to short restore the
     * original value whatever its sign.
     */
    public static short decodeFirstShort(final long encoded) {
        long tmp = encoded;
        tmp >>= 48;
        return (short) (tmp & 0xffff);
    }

    public static short decodeSecondShort(final long encoded) {
        long tmp = encoded;
        tmp >>= 32;
        return (short) (tmp & 0xffff);
    }

    public static short decodeThirdShort(final long encoded) {
        long tmp = encoded;
        tmp >>= 16;
        return (short) (tmp & 0xffff);
    }

    public static short decodeFourthShort(final long encoded) {
        long tmp = encoded;
        return (short) (tmp & 0xffff);
    }
}
