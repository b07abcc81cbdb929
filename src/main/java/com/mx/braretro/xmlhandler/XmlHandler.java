/*
 * Declares one callback that reads XML from a pull parser and may throw the parser's and I/O
 * exceptions.
 */
package com.mx.braretro.xmlhandler;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public interface XmlHandler {
    /**
     * Called with the parser on the root start tag, or at the end of an empty document.
     */
    void parse(XmlPullParser parser) throws XmlPullParserException, IOException;
}
