/*
 * Parses an XML configuration with SAX. createFromStream builds a parser, installs the handler
 * from the subclass's createXmlHandler as the content handler and runs it over the stream. It then
 * asks that same handler for the finished configuration. AbsXmlHandler is the base for those
 * handlers and adds getAppConfiguration on top of XmlUtils.DefaultXmlSaxHandler.
 */
package com.telvovia.commonlib.config;

import com.telvovia.commonlib.utils.XmlUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * XML version of the configuration factory.
 */

public abstract class AbsXmlAppConfigurationFactory extends AbsAppConfigurationFactory {

    /**
     * Abstract XML Handler.
     */

    public abstract static class AbsXmlHandler extends XmlUtils.DefaultXmlSaxHandler {

        /**
         * Default Constructor.
         */

        public AbsXmlHandler() {
        }

        /**
         * Extended Constructor.
         */

        public AbsXmlHandler(final int numberOfLeadingElementsToSkip) {
            super(numberOfLeadingElementsToSkip);
        }

        /**
         * Retrieves the ready application configuration object.
         */

        public abstract AbsAppConfiguration getAppConfiguration();
    }

    /**
     * Default Constructor.
     */

    public AbsXmlAppConfigurationFactory() {
    }

    /**
     * Creates the specific XML Handler object.
     */

    protected abstract AbsXmlHandler createXmlHandler();

    /* (non-Javadoc)
     * @see com.telvovia.commonlib.config.AbsAppConfigurationFactory#createFromStream(java.io.InputStream)
     */

    @Override
    protected AbsAppConfiguration createFromStream(final InputStream istream) throws AppConfigurationParseException {
        try {
            // No charset is given, so bytes are decoded with the platform default charset; because
            // the parser gets a character stream, it does not apply the encoding named in the XML
            // declaration.
            final Reader reader = new InputStreamReader(istream);
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            final SAXParser sp = spf.newSAXParser();
            final XMLReader xr = sp.getXMLReader();
            // External entities are never loaded
            xr.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(final String publicId, final String systemId) {
                    // Any external entity or DTD reference resolves to empty content instead of
                    // being fetched.
                    return new InputSource(new StringReader(""));
                }
            });
            final AbsXmlHandler xmlHandler = createXmlHandler();
            xr.setContentHandler(xmlHandler);
            xr.parse(new InputSource(reader));
            // Asked only after parse has returned, so the handler has seen the whole document; a
            // null from the handler is returned as is.
            return xmlHandler.getAppConfiguration();
        } catch (final Exception e) {
            // Parser setup, SAX and I/O errors all become AppConfigurationParseException.
            throw new AppConfigurationParseException(e);
        }
    }

}
