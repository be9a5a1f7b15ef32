package com.syrorio.jbroker.web.soap.mapping;

import com.syrorio.jbroker.web.core.OutputStreamImpl;
import com.syrorio.jbroker.web.encoding.Attribute;
import com.syrorio.jbroker.web.encoding.Marshaler;
import com.syrorio.jbroker.web.encoding.TypeMap;
import com.syrorio.jbroker.web.encoding.XMLType;
import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;
import com.syrorio.jbroker.web.spi.XMLReader;

import java.io.IOException;
import java.io.Writer;

import javax.xml.namespace.QName;

/**
 * A mapping class that is its own marshaler: one TypeMap per Java type, all under the same XML
 * type name and schema location.
 */
public abstract class TypeMappingBase
    extends com.syrorio.jbroker.web.core.mapping.TypeMappingBase
    implements Marshaler
{
    private final TypeMap[] _typeMaps;

    protected TypeMappingBase( Class[] javaTypes, String nsURI, String localName, String location )
    {
        // Every TypeMap shares this object as serializer and deserializer and has the same XML
        // type and location.
        _typeMaps = new TypeMap[javaTypes.length];
        for (int i = 0; i < javaTypes.length; i++)
            _typeMaps[i] = new TypeMap( javaTypes[i], this, this,
                                        new XMLType( new QName( nsURI, localName ), location ) );
    }

    protected TypeMappingBase( Class javaType, String nsURI, String localName, String location )
    {
        this( new Class[] { javaType }, nsURI, localName, location );
    }

    public TypeMap[] getTypeMappings()
    {
        // Returns the array itself; a caller changing an entry changes this mapping.
        return (_typeMaps);
    }

    public Attribute[] getAttributes( Object object )
    {
        return (null);
    }

    public String getMechanismType()
    {
        return (null);
    }

    /**
     * The writer of the stream's message: text written here is the element content.
     */
    public static Writer getWriter( OutputStream os )
    {
        // Only OutputStreamImpl streams are accepted; any other stream throws ClassCastException.
        return ((OutputStreamImpl)os).getWriter();
    }

    public static XMLReader getXMLReader( InputStream is )
    {
        return (is.getInputStreamContext().getXMLReader());
    }

    /**
     * The element's text, "" when it has none; the end tag is left for the encoding style.
     */
    public static String readText( InputStream is ) throws IOException
    {
        StringBuffer buf = new StringBuffer();
        String s;

        // Content may come back in several pieces; they are joined in order until null.
        while ((s = is.readContent()) != null)
            buf.append( s );
        return (buf.toString());
    }
}
