/*
 * Maps StackTrace to a stackTrace element in JBROKER_NS whose content is the printed trace.
 * Writing escapes that text. Reading takes the element text whole and untrimmed, and wraps it with
 * StackTrace's string constructor.
 */
package com.syrorio.jbroker.web.soap.mapping;

import com.syrorio.jbroker.util.xml.DOMSerializer;
import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;
import com.syrorio.jbroker.web.soap.StackTrace;

import java.io.IOException;

/**
 * Mapping for StackTrace: the printed trace is the element's text.
 */
public class StackTraceMapping extends TypeMappingBase
{
    public StackTraceMapping()
    {
        super( StackTrace.class, JBROKER_NS, "stackTrace", getLocation( "StackTrace" ) );
    }

    public void serialize( OutputStream os, Object object ) throws IOException
    {
        // The trace is escaped because exception messages can contain characters that would break
        // the element.
        getWriter( os ).write( DOMSerializer.escapeString( object.toString() ) );
    }

    public Object deserialize( InputStream is, Class clazz ) throws IOException
    {
        return (new StackTrace( readText( is ) ));
    }
}
