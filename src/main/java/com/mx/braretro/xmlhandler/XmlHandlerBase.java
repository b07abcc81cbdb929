/*
 * Walks an XmlPull stream for subclasses and can copy one element subtree into a fresh DOM
 * Document. parse passes the current event first, so a handler placed on the root start tag sees
 * it; if doParse calls buildDocument, the parser stands on that element's end tag and the next
 * step moves past the subtree.
 */
package com.mx.braretro.xmlhandler;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Hands every parser event, from the current one to the end of the document, to doParse.
 */
public abstract class XmlHandlerBase implements XmlHandler {

    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        int eventType = parser.getEventType();
        // END_DOCUMENT ends the loop and is never given to doParse.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            doParse(parser, eventType);
            eventType = parser.next();
        }
    }

    public abstract void doParse(XmlPullParser parser, int eventCode);

    /**
     * Builds a DOM of the element at the parser's start tag, with its attributes, text and child
     * elements, and leaves the parser on that element's end tag.
     */
    public static Document buildDocument(XmlPullParser parser) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(buildElement(doc, parser));
            return doc;
        } catch (ParserConfigurationException | XmlPullParserException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Element buildElement(Document doc, XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // The parser must stand on a START_TAG; attributes are copied by name only, and whitespace
        // text between tags becomes text nodes.
        Element element = doc.createElement(parser.getName());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        int eventType;
        // For <a x="1">hi<b/></a> the element a gets x="1", the text "hi" and a child b, whose own
        // call consumes b's end tag, so this loop stops at a's.
        while ((eventType = parser.next()) != XmlPullParser.END_TAG) {
            if (eventType == XmlPullParser.START_TAG) {
                element.appendChild(buildElement(doc, parser));
            } else if (eventType == XmlPullParser.TEXT) {
                element.appendChild(doc.createTextNode(parser.getText()));
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unclosed element " + element.getTagName());
            }
        }
        return element;
    }
}
