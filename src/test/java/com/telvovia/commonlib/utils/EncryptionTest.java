package com.telvovia.commonlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telvovia.sipphone.fcccommon.config.BuildConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.webservice.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    @Test
    public void md5IsLowerCaseHex() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Encryption.getMD5("abc", Encryption.STRING_CONVERT_METHOD_HEX));
    }

    @Test
    public void hexEncryptionRoundTripsAndAWrongKeyGivesNull() {
        final String encrypted = Encryption.encryptString("secret", "0123456789abcdef", Encryption.STRING_CONVERT_METHOD_HEX);
        assertEquals("secret", Encryption.decryptString(encrypted, "0123456789abcdef", Encryption.STRING_CONVERT_METHOD_HEX));
        assertNull(Encryption.decryptString(encrypted, "fedcba9876543210", Encryption.STRING_CONVERT_METHOD_HEX));
    }

    @Test
    public void manifestApiCredentialsDecryptToTheServicePair() {
        assertEquals(WebServiceStandIn.CLIENT_ID, BuildConfiguration.getInstance().getApiClientId());
        assertEquals(WebServiceStandIn.SECRET_KEY, BuildConfiguration.getInstance().getApiSecretKey());
    }
}
