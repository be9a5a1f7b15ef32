/*
 * Converts simple values to and from element text, either for one fixed Java type or, when built
 * with no type, for whichever class the caller asks for. serialize chooses a text form from the
 * value's runtime class and writes it through the stream's writer. deserialize reads the whole
 * element text with TypeMappingBase.readText and converts it by type.
 */
package com.syrorio.jbroker.web.soap.mapping;

import com.syrorio.jbroker.util.xml.DOMSerializer;
import com.syrorio.jbroker.web.encoding.Attribute;
import com.syrorio.jbroker.web.encoding.Marshaler;
import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Base64;

/**
 * Marshaler of the built-in XSD simple types: the value is the element's text. byte[] is
 * base64; float and double infinities are "INF" and "-INF".
 */
public class PrimitiveMapping implements Marshaler
{
    /**
     * Null for an instance named in a type-mapping file: the requested class decides.
     */
    private Class _javaType;

    public PrimitiveMapping()
    {
        super();
    }

    public PrimitiveMapping( Class javaType )
    {
        _javaType = javaType;
    }

    public Attribute[] getAttributes( Object object )
    {
        return (null);
    }

    public String getMechanismType()
    {
        return (null);
    }

    public void serialize( OutputStream os, Object object ) throws IOException
    {
        String text;

        // Base64 and plain-decimal text hold only letters, digits and a few punctuation marks, so
        // they are written without escaping. toPlainString keeps exponents out: 1E+3 becomes
        // "1000".
        if (object instanceof byte[])
            text = Base64.getEncoder().encodeToString( (byte[])object );
        else if (object instanceof BigDecimal)
            text = ((BigDecimal)object).toPlainString();
        else if ((object instanceof Double || object instanceof Float)
                 && Double.isInfinite( ((Number)object).doubleValue() ))
            text = ((Number)object).doubleValue() > 0 ? "INF" : "-INF";
        else
            text = DOMSerializer.escapeString( object.toString() );
        TypeMappingBase.getWriter( os ).write( text );
    }

    public Object deserialize( InputStream is, Class clazz ) throws IOException
    {
        // A fixed type wins over the caller's class, so an instance built with Integer.class
        // returns an Integer even when asked for long.
        Class type = _javaType != null ? _javaType : clazz;
        String text = TypeMappingBase.readText( is );

        // Strings come back untrimmed, which keeps surrounding whitespace; every other type is
        // trimmed first.
        if (type == String.class)
            return (text);
        text = text.trim();
        if (type == byte[].class)
            return (Base64.getMimeDecoder().decode( text ));
        if (type == Boolean.class || type == boolean.class)
            return (Boolean.valueOf( text.equals( "true" ) || text.equals( "1" ) ));
        // Malformed numeric text throws NumberFormatException here and in the branches below.
        if (type == Integer.class || type == int.class)
            return (Integer.valueOf( text ));
        if (type == Long.class || type == long.class)
            return (Long.valueOf( text ));
        if (type == Short.class || type == short.class)
            return (Short.valueOf( text ));
        if (type == Byte.class || type == byte.class)
            return (Byte.valueOf( text ));
        if (type == Double.class || type == double.class)
            return (Double.valueOf( parseDouble( text ) ));
        if (type == Float.class || type == float.class)
            return (Float.valueOf( (float)parseDouble( text ) ));
        if (type == BigDecimal.class)
            return (new BigDecimal( text ));
        if (type == BigInteger.class)
            return (new BigInteger( text ));
        // Any type not matched above gets the trimmed text.
        return (text);
    }

    private static double parseDouble( String text )
    {
        // Double.parseDouble reads "Infinity" but not the XSD spellings, so those are checked
        // first.
        if (text.equals( "INF" ))
            return (Double.POSITIVE_INFINITY);
        if (text.equals( "-INF" ))
            return (Double.NEGATIVE_INFINITY);
        return (Double.parseDouble( text ));
    }
}
