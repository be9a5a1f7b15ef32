package com.syrorio.jbroker.web.spi;

import com.syrorio.jbroker.web.encoding.TypeMappingRegistry;
import com.syrorio.jbroker.web.portable.InputStream;

/**
 * What an encoding style reads through: the XML reader, the registry and the stream itself.
 */
public interface InputStreamContext {

    /**
     * The reader the element content is taken from.
     */
    XMLReader getXMLReader();

    /**
     * The stream's own registry, consulted before the encoding style's built-in mappings.
     */
    TypeMappingRegistry getTypeMappingRegistry();

    InputStream getInputStream();
}
