package com.syrorio.jbroker.web.portable;

import com.syrorio.jbroker.web.encoding.TypeMappingRegistry;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

/**
 * An outbound request; the reply is read through the ClientResponse it creates.
 */
public interface ClientRequest extends OutputStream {

    /**
     * Tells the caller whether a reply is to be read; a one-way request has none.
     */
    boolean responseExpected();

    /**
     * The reply is read from reader through the returned ClientResponse.
     */
    ClientResponse createResponse(Reader reader) throws IOException;

    ClientResponse createResponse(Reader reader, Map mimeParts) throws IOException;

    void setTypeMappingRegistry(TypeMappingRegistry registry);

    void _setProperties(Map props);
}
