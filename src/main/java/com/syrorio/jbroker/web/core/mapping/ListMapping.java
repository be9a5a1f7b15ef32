package com.syrorio.jbroker.web.core.mapping;

import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Mapping for java.util.List: one "item" element per entry, in list order.
 */
public class ListMapping extends com.syrorio.jbroker.web.soap.mapping.TypeMappingBase
{
    /**
     * The interface comes last, so the XML type name reads back as that interface.
     */
    public ListMapping()
    {
        super( new Class[] { ArrayList.class, LinkedList.class, Vector.class, List.class },
               JBROKER_NS, "list", getLocation( "List" ) );
    }

    public void serialize( OutputStream os, Object object ) throws IOException
    {
        writeItems( os, (Collection)object );
    }

    public Object deserialize( InputStream is, Class clazz ) throws IOException
    {
        // An interface, an abstract class or a null clazz gives an ArrayList.
        return (readItems( is, (Collection)newInstance( clazz, List.class, ArrayList.class ) ));
    }

    static void writeItems( OutputStream os, Collection c ) throws IOException
    {
        for (Iterator i = c.iterator(); i.hasNext();)
            os.writeObject( i.next(), "item" );
    }

    static Collection readItems( InputStream is, Collection c ) throws IOException
    {
        // Items are read until peek() gives null, so an empty list reads back empty.
        while (is.peek() != null)
            c.add( is.readObject( Object.class, "item" ) );
        return (c);
    }

    /**
     * An instance of clazz when it is a concrete kind of base, otherwise of dflt.
     */
    static Object newInstance( Class clazz, Class base, Class dflt )
    {
        // E.g. Vector gives a new Vector, while List, AbstractList or an unrelated class gives
        // dflt.
        if (clazz == null || !base.isAssignableFrom( clazz ) || clazz.isInterface()
            || Modifier.isAbstract( clazz.getModifiers() ))
            clazz = dflt;
        try
        {
            return (clazz.newInstance());
        }
        catch (Exception e)
        {
            // A class without an accessible no-arg constructor ends here as an unchecked
            // ServiceException.
            throw new ServiceException( e );
        }
    }
}
