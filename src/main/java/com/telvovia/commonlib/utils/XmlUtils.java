package com.telvovia.commonlib.utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML helpers.
 */
public class XmlUtils {

    /**
     * SAX handler that tracks the path of the current element and the text of the element that
     * ends. The path joins the names of the open elements with "/", the current one included, so
     * inside <config><voip><gateway> it is "config/voip/gateway". The given number of outermost
     * elements is left out of the path: skipping 1 gives "voip/gateway" there. Subclasses read
     * both in the doStartElement and doEndElement hooks.
     */
    public static class DefaultXmlSaxHandler extends DefaultHandler {

        private final int mNumberOfLeadingElementsToSkip;
        /**
         * Path length before each open element was appended, so its end can restore the parent's
         * path.
         */
        private final IntArrayList mElementPathLengths = new IntArrayList();
        private final StringBuilder mElementPath = new StringBuilder();
        private final StringBuilder mElementValue = new StringBuilder();

        public DefaultXmlSaxHandler() {
            this(0);
        }

        public DefaultXmlSaxHandler(final int numberOfLeadingElementsToSkip) {
            mNumberOfLeadingElementsToSkip = numberOfLeadingElementsToSkip;
        }

        /**
         * Called after the element is added to the path.
         */
        protected void doStartElement(final String uri,
                                      final String localName,
                                      final String qName,
                                      final Attributes attributes) throws SAXException {
        }

        /**
         * Called before the element is removed from the path, while getElementValue still holds
         * its text.
         */
        protected void doEndElement(final String uri, final String localName, final String qName) throws SAXException {
        }

        public String getElementPath() {
            return mElementPath.toString();
        }

        /**
         * The text read since the last element start or end, which for an element without
         * children is its whole text.
         */
        public String getElementValue() {
            return mElementValue.toString();
        }

        @Override
        public void startElement(final String uri,
                                 final String localName,
                                 final String qName,
                                 final Attributes attributes) throws SAXException {
            mElementPathLengths.add(mElementPath.length());
            if (mElementPathLengths.size() > mNumberOfLeadingElementsToSkip) {
                if (mElementPath.length() > 0) {
                    mElementPath.append('/');
                }
                // Without namespace processing the parser may leave localName empty, and the name
                // is in qName.
                mElementPath.append(TextUtils.isEmpty(qName) ? localName : qName);
            }
            mElementValue.setLength(0);

            doStartElement(uri, localName, qName, attributes);
        }

        @Override
        public void endElement(final String uri, final String localName, final String qName) throws SAXException {
            doEndElement(uri, localName, qName);

            mElementPath.setLength(mElementPathLengths.remove(mElementPathLengths.size() - 1));
            mElementValue.setLength(0);
        }

        @Override
        public void characters(final char[] ch, final int start, final int length) throws SAXException {
            mElementValue.append(ch, start, length);
        }
    }
}
