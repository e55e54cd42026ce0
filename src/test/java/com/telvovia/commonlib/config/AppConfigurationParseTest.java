/*
 * Feeds literal XML strings through AppConfigurationFactory and checks which elements the parser
 * keeps, how it trims and splits their text, and when the result is valid or the parse fails.
 */
package com.telvovia.commonlib.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvovia.sipphone.fcccommon.config.AppConfiguration;
import com.telvovia.sipphone.fcccommon.config.AppConfigurationFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

/** The configuration XML through XmlUtils.DefaultXmlSaxHandler and AppConfigurationFactory's handler. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigurationParseTest {

    /**
     * getBytes uses the default charset, but the inputs are ASCII, so any charset gives the same
     * bytes.
     */
    private static AppConfiguration parse(String xml) throws AppConfigurationParseException {
        return (AppConfiguration) new AppConfigurationFactory().createFromStream(new ByteArrayInputStream(xml.getBytes()));
    }

    @Test
    public void readsPackageGatewaysAndApiUrlByElementPath() throws Exception {
        // Only the Android_Dialer package is read, and force="TRUE" reads as true. Gateway text is
        // trimmed and split, so " sip.one.example:5070;x " gives host sip.one.example and port
        // 5070.
        final AppConfiguration config = parse("<?xml version=\"1.0\"?><config>"
                + "<executables><package platform=\"ios\" version=\"9.9\"/>"
                + "<package platform=\"Android_Dialer\" version=\"2.1\" force=\"TRUE\"/></executables>"
                + "<voip><gateway> sip.one.example:5070;x </gateway><gateway>sip.two.example</gateway>"
                + "<baseURL>  </baseURL><baseURL>sbc.example</baseURL></voip>"
                + "<ws>http://ignored.example</ws>"
                + "<supportmodules><ws> http://api.example/v2 </ws></supportmodules></config>");

        assertEquals("2.1", config.getVersion());
        assertTrue(config.getForceUpdate());
        assertEquals(2, config.getGateways().length);
        assertEquals("sip.one.example", config.getFirstGateway().getHost());
        assertEquals("5070", config.getFirstGateway().getPort());
        // The blank baseURL is dropped, leaving one SBC url.
        assertEquals(1, config.getSbcUrls().length);
        // The top-level ws is ignored; only the one under supportmodules is taken, trimmed.
        assertEquals("http://api.example/v2", config.getApiUrl());
        assertTrue(config.isValid());
    }

    @Test
    public void configWithoutWsIsInvalid() throws Exception {
        // A gateway alone is not enough; without any ws the result is invalid.
        assertFalse(parse("<config><voip><gateway>sip.example</gateway></voip></config>").isValid());
    }

    @Test(expected = AppConfigurationParseException.class)
    public void malformedXmlIsAParseError() throws Exception {
        // The unclosed gateway element makes the parse throw rather than return a partial
        // configuration.
        parse("<config><voip><gateway>sip.example</voip>");
    }
}
