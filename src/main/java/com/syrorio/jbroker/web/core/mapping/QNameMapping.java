/*
 * Converts a QName to two string child elements and back, rebuilding it from the namespace URI and
 * the local part.
 */
package com.syrorio.jbroker.web.core.mapping;

import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;

import java.io.IOException;

/**
 * Mapping for com.syrorio.jbroker.web.QName: a "namespaceURI" element, then a "localPart"
 * element.
 */
public class QNameMapping extends com.syrorio.jbroker.web.soap.mapping.TypeMappingBase
{
    public QNameMapping()
    {
        super( QName.class, JBROKER_NS, "qname", getLocation( "QName" ) );
    }

    public void serialize( OutputStream os, Object object ) throws IOException
    {
        QName qname = (QName)object;
        os.writeObject( qname.getNamespaceURI(), "namespaceURI" );
        os.writeObject( qname.getLocalPart(), "localPart" );
    }

    public Object deserialize( InputStream is, Class clazz ) throws IOException
    {
        // The namespace URI is read before the local part, matching the order serialize writes
        // them; both are read as String.class.
        String ns = (String)is.readObject( String.class, "namespaceURI" );
        return (new QName( ns, (String)is.readObject( String.class, "localPart" ) ));
    }
}
