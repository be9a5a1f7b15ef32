/*
 * Writes a map entry as a key element followed by a value element, and always rebuilds it as an
 * AbstractMap.SimpleEntry, whatever Entry class was written.
 */
package com.syrorio.jbroker.web.core.mapping;

import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Map;

/**
 * Mapping for java.util.Map.Entry: a "key" element, then a "value" element.
 */
public class MapEntryMapping extends com.syrorio.jbroker.web.soap.mapping.TypeMappingBase
{
    public MapEntryMapping()
    {
        // SimpleEntry is listed along with the Map.Entry interface; deserialize returns a
        // SimpleEntry whichever of the two was asked for.
        super( new Class[] { AbstractMap.SimpleEntry.class, Map.Entry.class },
               JBROKER_NS, "mapEntry", getLocation( "MapEntry" ) );
    }

    public void serialize( OutputStream os, Object object ) throws IOException
    {
        Map.Entry entry = (Map.Entry)object;
        os.writeObject( entry.getKey(), "key" );
        os.writeObject( entry.getValue(), "value" );
    }

    public Object deserialize( InputStream is, Class clazz ) throws IOException
    {
        // The key is read first, matching the order serialize writes key and value.
        Object key = is.readObject( Object.class, "key" );
        return (new AbstractMap.SimpleEntry( key, is.readObject( Object.class, "value" ) ));
    }
}
