package com.syrorio.jbroker.web.mapping;

import com.syrorio.jbroker.web.portable.OutputStream;

import java.io.IOException;

/**
 * The older mapping API's serializer; encoding.SerializerDelegate adapts it.
 */
public interface Serializer {

    /**
     * Writes content only. This interface cannot add attributes to the start tag.
     */
    void serialize(OutputStream os, Object value) throws IOException;
}
