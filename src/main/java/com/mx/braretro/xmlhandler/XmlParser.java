/*
 * Moves an XML pull parser to its first start tag, reading either a stream as UTF-8 or a Reader.
 * It then either hands the parser to the configured XmlHandler or builds a DOM Document through
 * XmlHandlerBase.
 */
package com.mx.braretro.xmlhandler;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {
	
	public static final String TAG = "XmlParser";
	
	private static XmlParser mParser = null;
	
	private XmlHandler mXmlHandler = null;
	
	public XmlParser(XmlHandler xmlHandler){
		mXmlHandler = xmlHandler;
	}
	
	/**
	 * Without a handler, parse only advances the parser and builds nothing.
	 */
	public XmlParser(){
		
	}
	
	public void parse(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser xmlpull = Xml.newPullParser();
		xmlpull.setInput(in, "utf-8");
		doParse(xmlpull);
	}
	
	public void parse(Reader reader) throws XmlPullParserException, IOException{
		XmlPullParser xmlpull = Xml.newPullParser();
		xmlpull.setInput(reader);
		doParse(xmlpull);
	}
	
	private void doParse(XmlPullParser xmlpull) throws XmlPullParserException, IOException {
		int eventtype = xmlpull.getEventType();
		// Checks the current event before advancing, so a parser already on a start tag stays
		// there. A document with no element leaves the handler at END_DOCUMENT.
		while (eventtype != XmlPullParser.START_TAG && eventtype != XmlPullParser.END_DOCUMENT) {
			eventtype = xmlpull.next();
		}
		xmlpull.getName();
		if (mXmlHandler != null) {
			mXmlHandler.parse(xmlpull);
		}
	}
	
	public Document buildDocument(Reader reader) throws XmlPullParserException, IOException {
		XmlPullParser xmlpull = Xml.newPullParser();
		xmlpull.setInput(reader);
		return buildDocument(xmlpull);
		
	}
	
	public Document buildDocument(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser xmlpull = Xml.newPullParser();
		xmlpull.setInput(in, "utf-8");
		return buildDocument(xmlpull);
	}
	
	public Document buildDocument(XmlPullParser xmlpull) throws XmlPullParserException, IOException{
		int type;
		// Calls next before testing the event, so the parser is expected to sit before the root
		// element, as a fresh parser does at START_DOCUMENT.
		while ((type = xmlpull.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT){}
		return XmlHandlerBase.buildDocument(xmlpull);
	}
	

	
}
