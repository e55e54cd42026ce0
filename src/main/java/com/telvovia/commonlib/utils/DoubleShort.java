/*
 * Packs two shorts into an int and back. Masking the low short stops sign extension, so encode(1,
 * -1) is 0x1FFFF and decodeSecondShort returns -1.
 */
package com.telvovia.commonlib.utils;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class DoubleShort {

    private DoubleShort() {
        // do nothing
    }

    public static int encode(final short hiShort, final short loShort) {
        return ((((int) hiShort) << 16) | (loShort & 0xFFFF));
    }

    public static short decodeFirstShort(final int value) {
        return (short) ((value >> 16) & 0xFFFF);
    }

    public static short decodeSecondShort(final int value) {
        return (short) (value & 0xFFFF);
    }
}
