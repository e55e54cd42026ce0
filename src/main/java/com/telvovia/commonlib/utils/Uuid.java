/*
 * Generates random identifiers from java.util.UUID: full strings, the high 64 bits as a long, or
 * the UUID hash as an int.
 */
package com.telvovia.commonlib.utils;

import java.util.UUID;

public class Uuid {

    public static final long INVALID_LONG_UUID = 0;
    public static final long INVALID_INT_UUID = 0;

    //****
    // Methods
    //****

    public static long genLongUuid() {
        return UUID.randomUUID().getMostSignificantBits();
    }

    public static long genAbsLongUuid() {
        // Math.abs leaves Long.MIN_VALUE negative, so in that single case the result is still
        // negative; the same holds for Integer.MIN_VALUE in genAbsIntUuid.
        return Math.abs(genLongUuid());
    }

    public static int genIntUuid() {
        return UUID.randomUUID().hashCode();
    }

    public static int genAbsIntUuid() {
        return Math.abs(genIntUuid());
    }

    public static String genUuid() {
        return UUID.randomUUID().toString();
    }
}
