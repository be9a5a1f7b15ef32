/*
 * Turns a Class into its escaped name as element text and back, resolving primitive and void names
 * locally before falling back to class loading.
 */
package com.syrorio.jbroker.web.core.mapping;

import com.syrorio.jbroker.util.xml.DOMSerializer;
import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;

import java.io.IOException;

/**
 * Mapping for java.lang.Class: the class name (Class.getName()) is the element's text.
 */
public class ClassMapping extends com.syrorio.jbroker.web.soap.mapping.TypeMappingBase
{
    /**
     * Class.forName cannot load primitive or void types by name, so names such as "int" or "void"
     * are matched against this table before any loader is asked.
     */
    private static final Class[] _primitives = { boolean.class, byte.class, char.class,
        short.class, int.class, long.class, float.class, double.class, void.class };

    public ClassMapping()
    {
        super( Class.class, JBROKER_NS, "class", getLocation( "Class" ) );
    }

    public void serialize( OutputStream os, Object object ) throws IOException
    {
        getWriter( os ).write( DOMSerializer.escapeString( ((Class)object).getName() ) );
    }

    public Object deserialize( InputStream is, Class clazz ) throws IOException
    {
        // The name is trimmed, so whitespace around it in the element does not break the lookup;
        // any name not in the table goes to ServiceObjectMapping.loadClass.
        String name = readText( is ).trim();

        for (int i = 0; i < _primitives.length; i++)
            if (_primitives[i].getName().equals( name ))
                return (_primitives[i]);
        return (ServiceObjectMapping.loadClass( name ));
    }
}
