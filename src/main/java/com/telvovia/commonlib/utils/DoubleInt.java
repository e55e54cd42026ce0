/*
 * Packs two ints into a long and back. Masking loInt keeps a negative low half from filling the
 * high half, so encode(1, -1) is 0x1FFFFFFFF.
 */
package com.telvovia.commonlib.utils;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class DoubleInt {

    private DoubleInt() {
        // do nothing
    }

    public static long encode(final int hiInt, final int loInt) {
        return ((((long) hiInt) << 32) | (loInt & 0xFFFFFFFFL));
    }

    public static int decodeFirstInt(final long value) {
        return (int) ((value >> 32) & 0xFFFFFFFFL);
    }

    public static int decodeSecondInt(final long value) {
        return (int) (value & 0xFFFFFFFFL);
    }
}
