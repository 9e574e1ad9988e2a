/*
 * Parses an XML string into a dom4j Document. It first turns off DOCTYPE declarations and both
 * kinds of external entity on the SAX reader, and it does not parse at all if the reader rejects
 * any of these settings.
 */
package com.elverel.utils.xml;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Parses XML text without DTDs or external entities.
 */
public final class SafeXmlParser {
    private SafeXmlParser() {
    }

    public static Document parseText(String text) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException exc) {
            throw new DocumentException("Can't disable DTDs for the XML parser", exc);
        }
        return reader.read(new StringReader(text));
    }
}
