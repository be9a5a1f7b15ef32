/*
 * Reuses ListMapping's item writing and reading for sets, so a set is written with the same "item"
 * elements a list uses.
 */
package com.syrorio.jbroker.web.core.mapping;

import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Mapping for java.util.Set: one "item" element per member.
 */
public class SetMapping extends com.syrorio.jbroker.web.soap.mapping.TypeMappingBase
{
    public SetMapping()
    {
        super( new Class[] { HashSet.class, LinkedHashSet.class, TreeSet.class, Set.class },
               JBROKER_NS, "set", getLocation( "Set" ) );
    }

    public void serialize( OutputStream os, Object object ) throws IOException
    {
        // Members are written in the set's own iteration order, so a HashSet's items come out in
        // no fixed order.
        ListMapping.writeItems( os, (Collection)object );
    }

    public Object deserialize( InputStream is, Class clazz ) throws IOException
    {
        // Null, abstract, interface or non-Set classes fall back to HashSet; equal items collapse
        // on add, so fewer members may come back than items read.
        return (ListMapping.readItems( is,
                    (Collection)ListMapping.newInstance( clazz, Set.class, HashSet.class ) ));
    }
}
