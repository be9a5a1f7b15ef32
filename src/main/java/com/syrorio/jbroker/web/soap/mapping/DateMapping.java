package com.syrorio.jbroker.web.soap.mapping;

import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;
import com.syrorio.jbroker.web.spi.XMLReader;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateMapping extends TypeMappingBase
{
    /**
     * Shares the very same array objects with CalendarMapping, so parsing here and there touches
     * the same formatter instances; both hold the array's lock while they use it.
     */
    private static final SimpleDateFormat[] _formats = CalendarMapping._formats;

    public DateMapping( String nsURI, String name )
    {
        super( Date.class,
               nsURI, name, null );
    }

    public void serialize( OutputStream os, Object object ) throws IOException
    {
        // Written with the first pattern only: second precision, no zone.
        synchronized (_formats)
        {
            getWriter( os ).write( _formats[0].format( (Date)object ) );
        }
    }

    public Object deserialize( InputStream is, Class clazz ) throws IOException
    {
        XMLReader reader = getXMLReader( is );
        // Type 4 is the content scrap; trimming keeps whitespace out of the parse.
        String content = reader.next( 4 ).getContent().trim();
        Throwable thrown = null;
        // As in CalendarMapping: the fraction of a second is dropped, and a pattern must take the
        // whole value, so a value with a zone is read in that zone.
        content = content.replaceFirst( "\\.\\d+", "" );

        synchronized (_formats)
        {
            for (int i = 0; i < _formats.length; i++)
            {
                try
                {
                    return CalendarMapping.parseWhole( _formats[i], content );
                }
                catch (ParseException ex)
                {
                    thrown = ex;
                }
            }
        }

        // Reached only after every pattern failed; this carries the last pattern's message, unlike
        // CalendarMapping, which throws IllegalArgumentException.
        throw new IOException( thrown.getMessage() );
    }
}
