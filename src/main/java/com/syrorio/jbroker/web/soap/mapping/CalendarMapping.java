package com.syrorio.jbroker.web.soap.mapping;

import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;
import com.syrorio.jbroker.web.spi.XMLReader;

import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarMapping extends TypeMappingBase {

    /**
     * Patterns are tried in array order when parsing, so the plain form without a zone comes
     * first; index 0 is also the only one used for output. A pattern must take the whole value,
     * so a value with a zone is read in that zone. SimpleDateFormat keeps mutable state, so
     * every use of this shared array (also by DateMapping) holds its lock.
     */
    static  final SimpleDateFormat[] _formats =
        new SimpleDateFormat[] {
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSz"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSSSSS-SS:SS")
        };
    private static final Class[] clz =  {
        Calendar.class,
        java.util.GregorianCalendar.class
    };

    public CalendarMapping( String nsURI, String name ) {
        // Registers the mapping for both Calendar and GregorianCalendar under one XML type name.
        super(clz, nsURI ,name , null);
    }

    /**
     * Only the local wall-clock time to the second is written; the zone and milliseconds are
     * dropped, so a round trip restores the time in the reader's default zone.
     */
    public static String serialize(Calendar cal) {
        Date date = cal.getTime();

        synchronized (_formats) {
            return (_formats[0].format(date));
        }
    }

    public void serialize( OutputStream output, Object object )
    throws IOException {
        getWriter( output ).write( serialize((Calendar) object) );
    }

    public Object deserialize( InputStream input, Class clazz )
    throws IOException {
        XMLReader reader = getXMLReader( input );

            // Reads the next scrap of type 4 (content), trimmed, so surrounding whitespace in the
            // element never reaches the parsers.
            return deserialize( reader.next( 4 ).getContent().trim() );

    }

    //try each of the formatters in turn; the first one that parses the whole value wins.
    //if none of them parses, the last parse error is rethrown
    public static Calendar deserialize(String content) {
        // Holds the most recent failure; the array always has entries, so it is set whenever the
        // loop finishes without returning.
        Throwable thrown = null;
        // The fraction of a second is dropped, as serialize drops it.
        content = content.replaceFirst( "\\.\\d+", "" );

        synchronized (_formats) {
            for (int i = 0; i < _formats.length; i++) {
                try {
                    Date date = parseWhole( _formats[i], content );
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);

                    return calendar;
                }
                catch (ParseException ex) {
                    thrown = ex;
                }
            }
        }

        //if we've reached this point we've encountered an exception
        throw new IllegalArgumentException(thrown.getMessage());
    }

    /**
     * Parses with one pattern, which must take the whole value; DateMapping uses it too.
     */
    static Date parseWhole( SimpleDateFormat format, String content ) throws ParseException {
        ParsePosition pos = new ParsePosition( 0 );
        Date date = format.parse( content, pos );
        if (date == null || pos.getIndex() < content.length())
            throw new ParseException( "Unparseable date: \"" + content + "\"", pos.getErrorIndex() );
        return date;
    }
}
