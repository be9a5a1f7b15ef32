package com.syrorio.jbroker.web.core.mapping;

import com.syrorio.jbroker.web.Binding;
import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.ServiceObject;
import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;
import com.syrorio.jbroker.web.portable.Stub;

import java.io.IOException;

/**
 * Mapping for a ServiceObject (a stub): a "className" element naming the stub class, then a
 * "binding" element with its current binding. Reading makes a new stub with the class's no-arg
 * constructor and sets that binding.
 */
public class ServiceObjectMapping extends com.syrorio.jbroker.web.soap.mapping.TypeMappingBase
{
    public ServiceObjectMapping()
    {
        super( new Class[] { Stub.class, ServiceObject.class },
               JBROKER_NS, "serviceObject", getLocation( "ServiceObject" ) );
    }

    public void serialize( OutputStream os, Object object ) throws IOException
    {
        ServiceObject so = (ServiceObject)object;
        // The reading side must be able to load this class and call its no-arg constructor.
        os.writeObject( so.getClass().getName(), "className" );
        os.writeObject( so._getCurrentBinding(), "binding" );
    }

    public Object deserialize( InputStream is, Class clazz ) throws IOException
    {
        String name = (String)is.readObject( String.class, "className" );
        Binding binding = (Binding)is.readObject( Binding.class, "binding" );
        ServiceObject so;

        try
        {
            // Any failure to load, cast or construct becomes a ServiceException.
            so = (ServiceObject)loadClass( name ).newInstance();
        }
        catch (Exception e)
        {
            throw new ServiceException( e );
        }
        // Without a binding, the new stub keeps whatever its constructor set.
        if (binding != null)
            so._setCurrentBinding( binding );
        return (so);
    }

    /**
     * Through the context class loader first, then the loader of this class.
     */
    static Class loadClass( String name ) throws IOException
    {
        try
        {
            // The class is not initialized here; newInstance does that. A null context loader
            // means the bootstrap loader.
            return (Class.forName( name, false, Thread.currentThread().getContextClassLoader() ));
        }
        catch (ClassNotFoundException e)
        {
            try
            {
                // Falls back to the loader of this class.
                return (Class.forName( name ));
            }
            catch (ClassNotFoundException e2)
            {
                // The cause is dropped, and only the name is reported.
                throw new IOException( "class not found: " + name );
            }
        }
    }
}
