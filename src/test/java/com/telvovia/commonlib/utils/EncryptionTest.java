/*
 * Checks that getMD5 with the hex conversion method renders the 16-byte digest of "abc" as 32
 * lowercase hex digits.
 */
package com.telvovia.commonlib.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    @Test
    public void md5IsLowerCaseHex() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Encryption.getMD5("abc", Encryption.STRING_CONVERT_METHOD_HEX));
    }
}
