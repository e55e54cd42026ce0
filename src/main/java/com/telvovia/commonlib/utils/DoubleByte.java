/*
 * Packs two bytes into a short and unpacks them. Masking loByte stops its sign bits from
 * overwriting the high byte, so encode(1, -1) is 0x01FF.
 */
package com.telvovia.commonlib.utils;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class DoubleByte {

    private DoubleByte() {
        // do nothing
    }

    public static short encode(final byte hiByte, final byte loByte) {
        return (short) ((hiByte << 8) | (loByte & 0xFF));
    }

    public static byte decodeFirstByte(final short value) {
        return (byte) ((((long) value) >> 8) & 0xFF);
    }

    public static byte decodeSecondByte(final short value) {
        return (byte) (((long) value) & 0xFF);
    }
}
