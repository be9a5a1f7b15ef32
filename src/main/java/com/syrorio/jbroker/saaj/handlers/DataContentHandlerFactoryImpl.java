package com.syrorio.jbroker.saaj.handlers;

import com.sun.xml.messaging.saaj.soap.ImageDataContentHandler;
import com.sun.xml.messaging.saaj.soap.StringDataContentHandler;
import com.sun.xml.messaging.saaj.soap.XmlDataContentHandler;

import javax.activation.DataContentHandler;
import javax.activation.DataContentHandlerFactory;

/**
 * Hands out the SAAJ implementation's content handlers: text/xml and application/xml give a
 * Source, text/plain a String, image/* an Image. Other types get null, so the command map decides.
 */
public class DataContentHandlerFactoryImpl implements DataContentHandlerFactory
{
    public DataContentHandler createDataContentHandler(String mimeType) {
	if(mimeType == null) return null;
	// Case and surrounding spaces are ignored, so " Text/XML " matches; parameters such as ";
	// charset=" are not stripped.
	String t = mimeType.trim().toLowerCase();
	try {
	    if(t.equals("text/xml") || t.equals("application/xml")) {
		return new XmlDataContentHandler();
	    }
	} catch(ClassNotFoundException e) {
	    return null;
	}
	if(t.equals("text/plain")) return new StringDataContentHandler();
	if(t.startsWith("image/")) return new ImageDataContentHandler();
	return null;
    }
}
