/*
 * Parses XML configuration into an AppConfiguration. The base factory is given the build's
 * configuration URL through getConfigurationUrl() and a new handler through createXmlHandler().
 * The handler feeds one Builder as elements open and close, matching each element by the suffix of
 * the element path kept by the base handler, and getAppConfiguration() builds the result from
 * whatever was collected.
 */
package com.telvovia.sipphone.fcccommon.config;

import com.telvovia.commonlib.config.AbsAppConfiguration;
import com.telvovia.commonlib.config.AbsXmlAppConfigurationFactory;
import com.telvovia.commonlib.config.GatewayUrl;
import com.telvovia.commonlib.utils.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AppConfigurationFactory extends AbsXmlAppConfigurationFactory {

    @Override
    protected String getConfigurationUrl() {
        return BuildConfiguration.getInstance().getConfigurationUrl();
    }

    @Override
    protected AbsXmlHandler createXmlHandler() {
        return new XmlHandler();
    }

    private static class XmlHandler extends AbsXmlHandler {
        private final AppConfiguration.Builder mBuilder;

        XmlHandler() {
            mBuilder = new AppConfiguration.Builder();
        }

        @Override
        protected void doStartElement(final String uri,
                                      final String localName,
                                      final String qName,
                                      final Attributes attributes) throws SAXException {
            super.doStartElement(uri, localName, qName, attributes);

            // Only a package element whose platform equals android_dialer, ignoring case, is used.
            // Force counts as true only for "true" ignoring case, so a missing attribute gives
            // false. A missing version attribute sets the version to null.
            if (getElementPath().endsWith("config/executables/package") &&
                    "android_dialer".equalsIgnoreCase(attributes.getValue("platform"))) {
                mBuilder.setForceUpdate("true".equalsIgnoreCase(attributes.getValue("force")));
                mBuilder.setVersion(attributes.getValue("version"));
            }
        }

        @Override
        protected void doEndElement(final String uri, final String localName, final String qName) throws SAXException {
            super.doEndElement(uri, localName, qName);

            // Text is read when the element closes. Repeated gateway or baseURL elements are
            // appended in document order, so the first one becomes the first gateway or SBC URL. A
            // repeated ws element overwrites the API URL, so the last one wins.
            if (getElementPath().endsWith("config/voip/gateway")) {
                final GatewayUrl url = GatewayUrl.parseString(TextUtils.trim(getElementValue()));
                // Invalid gateways are dropped here, so they never reach the builder's assertion.
                if (url.isValid()) {
                    mBuilder.addGateway(url);
                }

            } else if (getElementPath().endsWith("config/voip/baseURL")) {
                final String url = TextUtils.trim(getElementValue());
                if (!TextUtils.isEmpty(url)) {
                    mBuilder.addSbcUrl(url);
                }

            } else if (getElementPath().endsWith("config/supportmodules/ws")) {
                final String url = TextUtils.trim(getElementValue());
                if (!TextUtils.isEmpty(url)) {
                    mBuilder.setApiUrl(url);
                }
            }
        }

        @Override
        public AbsAppConfiguration getAppConfiguration() {
            return mBuilder.build();
        }
    }
}
