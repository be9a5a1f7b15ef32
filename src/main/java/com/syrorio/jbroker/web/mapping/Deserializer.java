package com.syrorio.jbroker.web.mapping;

import com.syrorio.jbroker.web.portable.InputStream;

import java.io.IOException;

/**
 * The older mapping API's deserializer; encoding.DeserializerDelegate adapts it.
 */
public interface Deserializer {

    /**
     * Same contract as encoding.Deserializer: read the content only and leave the end tag.
     */
    Object deserialize(InputStream is, Class javaType) throws IOException;
}
