/*
 * Flattens a Map into a sequence of entry items and refills a map from them on reading, choosing
 * the map class with ListMapping.newInstance.
 */
package com.syrorio.jbroker.web.core.mapping;

import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Mapping for java.util.Map: one "item" element per entry, each written by MapEntryMapping.
 */
public class MapMapping extends com.syrorio.jbroker.web.soap.mapping.TypeMappingBase
{
    public MapMapping()
    {
        super( new Class[] { HashMap.class, Hashtable.class, TreeMap.class, LinkedHashMap.class,
                             Map.class },
               JBROKER_NS, "map", getLocation( "Map" ) );
    }

    public void serialize( OutputStream os, Object object ) throws IOException
    {
        for (Iterator i = ((Map)object).entrySet().iterator(); i.hasNext();)
            os.writeObject( new AbstractMap.SimpleEntry( (Map.Entry)i.next() ), "item" );
    }

    public Object deserialize( InputStream is, Class clazz ) throws IOException
    {
        // A concrete Map class is instantiated as asked; null, an interface, an abstract class or
        // a non-Map class gives a HashMap, e.g. TreeMap gives a TreeMap, Map gives a HashMap.
        Map map = (Map)ListMapping.newInstance( clazz, Map.class, HashMap.class );

        // Items are read until peek() gives null; a repeated key keeps the later value, since
        // Map.put replaces it.
        while (is.peek() != null)
        {
            Map.Entry entry = (Map.Entry)is.readObject( Map.Entry.class, "item" );
            map.put( entry.getKey(), entry.getValue() );
        }
        return (map);
    }
}
