/*
 * Converts a Binding to and from two string child elements through the portable streams, reading
 * them back in the same order they are written.
 */
package com.syrorio.jbroker.web.core.mapping;

import com.syrorio.jbroker.web.Binding;
import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;

import java.io.IOException;

/**
 * Mapping for com.syrorio.jbroker.web.Binding: a "protocol" element, then a "url" element.
 */
public class BindingMapping extends com.syrorio.jbroker.web.soap.mapping.TypeMappingBase
{
    public BindingMapping()
    {
        super( Binding.class, JBROKER_NS, "binding", getLocation( "Binding" ) );
    }

    public void serialize( OutputStream os, Object object ) throws IOException
    {
        Binding binding = (Binding)object;
        os.writeObject( binding.getProtocol(), "protocol" );
        os.writeObject( binding.getURLStr(), "url" );
    }

    public Object deserialize( InputStream is, Class clazz ) throws IOException
    {
        // The protocol is read before the url, matching the order serialize writes them, and the
        // two strings go straight into the Binding constructor.
        String protocol = (String)is.readObject( String.class, "protocol" );
        return (new Binding( protocol, (String)is.readObject( String.class, "url" ) ));
    }
}
