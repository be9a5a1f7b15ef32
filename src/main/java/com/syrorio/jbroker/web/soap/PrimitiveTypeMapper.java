package com.syrorio.jbroker.web.soap;

import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.core.mapping.BindingMapping;
import com.syrorio.jbroker.web.core.mapping.ClassMapping;
import com.syrorio.jbroker.web.core.mapping.ListMapping;
import com.syrorio.jbroker.web.core.mapping.MapEntryMapping;
import com.syrorio.jbroker.web.core.mapping.MapMapping;
import com.syrorio.jbroker.web.core.mapping.QNameMapping;
import com.syrorio.jbroker.web.core.mapping.ServiceObjectMapping;
import com.syrorio.jbroker.web.core.mapping.SetMapping;
import com.syrorio.jbroker.web.core.mapping.TypeMappingBase;
import com.syrorio.jbroker.web.encoding.DefaultDeserializerFactory;
import com.syrorio.jbroker.web.encoding.DefaultSerializerFactory;
import com.syrorio.jbroker.web.encoding.DefaultTypeMappingRegistry;
import com.syrorio.jbroker.web.encoding.Marshaler;
import com.syrorio.jbroker.web.encoding.TypeMap;
import com.syrorio.jbroker.web.soap.mapping.CalendarMapping;
import com.syrorio.jbroker.web.soap.mapping.DateMapping;
import com.syrorio.jbroker.web.soap.mapping.ElementMapping;
import com.syrorio.jbroker.web.soap.mapping.PrimitiveMapping;
import com.syrorio.jbroker.web.soap.mapping.StackTraceMapping;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * The built-in XSD types, in the default mapping, under the 1999, 2000 and 2001 schema URIs:
 * the classes and type names of the resource "xmlrpc.type.mappings", the primitive twin of each
 * wrapper class, byte[] also as "base64", and Date, Calendar and GregorianCalendar as "dateTime".
 * The 2001 names are registered last, so a lookup by class gives them; a lookup by type name
 * gives the primitive class, byte[] or Calendar. char has no mapping.
 */
public class PrimitiveTypeMapper extends DefaultTypeMappingRegistry
{
    private static final Class[] _wrappers = { Boolean.class, Byte.class, Short.class,
        Integer.class, Long.class, Float.class, Double.class };
    private static final Class[] _primitives = { boolean.class, byte.class, short.class,
        int.class, long.class, float.class, double.class };
    private static final String[] _xsdURIs = { Constants.XSD_URI_1999, Constants.XSD_URI_2000,
        Constants.XSD_URI_2001 };

    /**
     * Created when the class loads. A failure to read the mapping resource then surfaces as
     * ExceptionInInitializerError.
     */
    private static final PrimitiveTypeMapper _singleton = new PrimitiveTypeMapper();

    public static PrimitiveTypeMapper getSingleton()
    {
        return (_singleton);
    }

    /**
     * A new registry for an encoding style: the built-in types plus the mappings of the
     * collection, Class, QName, Binding, ServiceObject, Element and StackTrace mapping classes
     * (filed under their namespace).
     */
    public static DefaultTypeMappingRegistry createDefaultTypeMappingRegistry()
    {
        // Each call builds a fresh registry and re-reads the resource, so puts here never reach
        // the singleton.
        PrimitiveTypeMapper registry = new PrimitiveTypeMapper();
        TypeMappingBase[] mappings = { new SetMapping(), new ListMapping(), new MapMapping(),
            new MapEntryMapping(), new ClassMapping(), new QNameMapping(), new BindingMapping(),
            new ServiceObjectMapping(), new ElementMapping(), new StackTraceMapping() };

        for (int i = 0; i < mappings.length; i++)
        {
            TypeMap[] maps = mappings[i].getTypeMappings();
            for (int j = 0; j < maps.length; j++)
                registry.put( maps[j] );
        }
        return (registry);
    }

    private PrimitiveTypeMapper()
    {
        DefaultTypeMappingRegistry resource = new DefaultTypeMappingRegistry();
        ArrayList maps = new ArrayList();
        HashSet seen = new HashSet();

        try
        {
            // The resource is read through this class's loader, not the context loader, so it must
            // be visible there.
            resource.importTypeMappings( "xmlrpc.type.mappings",
                                         PrimitiveTypeMapper.class.getClassLoader() );
        }
        catch (Exception e)
        {
            throw new ServiceException( e );
        }
        // The registry hands back each TypeMap once per key.
        for (Iterator i = resource.iterator(); i.hasNext();)
        {
            Object tm = i.next();
            // seen keeps only the first occurrence of each TypeMap, and maps keeps the resource's
            // iteration order.
            if (seen.add( tm ))
                maps.add( tm );
        }

        // Every type is registered once per URI. For example, Integer gets the same local part
        // under the 1999, 2000 and 2001 namespaces.
        for (int u = 0; u < _xsdURIs.length; u++)
        {
            String uri = _xsdURIs[u];
            add( byte[].class, new PrimitiveMapping( byte[].class ), uri, "base64" );
            for (Iterator i = maps.iterator(); i.hasNext();)
            {
                TypeMap tm = (TypeMap)i.next();
                Class c = tm.getJavaType();
                String local = tm.getQName().getLocalPart();
                add( c, new PrimitiveMapping( c ), uri, local );
                // _wrappers and _primitives must stay in step; index 3 pairs Integer with int.
                // Character is not listed.
                for (int k = 0; k < _wrappers.length; k++)
                    if (_wrappers[k] == c)
                        add( _primitives[k], new PrimitiveMapping( _primitives[k] ), uri, local );
            }
            add( Date.class, new DateMapping( uri, "dateTime" ), uri, "dateTime" );
            // Date gets its own DateMapping. Both calendar classes share one CalendarMapping per
            // URI.
            CalendarMapping cm = new CalendarMapping( uri, "dateTime" );
            add( GregorianCalendar.class, cm, uri, "dateTime" );
            add( Calendar.class, cm, uri, "dateTime" );
        }
    }

    private void add( Class c, Marshaler m, String uri, String local )
    {
        // Both factories return the same marshaler m, which therefore handles reading and writing.
        getDefaultTypeMapping().register( c, new QName( uri, local ),
                                          new DefaultSerializerFactory( m ),
                                          new DefaultDeserializerFactory( m ) );
    }
}
