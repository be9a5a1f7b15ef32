/*
 * Lets a serializer of the older mapping interface stand where an encoding Serializer is needed:
 * serialize passes the stream and value straight through, and any IOException comes back
 * unchanged.
 */
package com.syrorio.jbroker.web.encoding;

import com.syrorio.jbroker.web.portable.OutputStream;

import java.io.IOException;

/**
 * Adapts a serializer of the older mapping API.
 */
public class SerializerDelegate implements Serializer {

    private final com.syrorio.jbroker.web.mapping.Serializer _serializer;

    public SerializerDelegate(com.syrorio.jbroker.web.mapping.Serializer serializer) {
        _serializer = serializer;
    }

    public void serialize(OutputStream os, Object value) throws IOException {
        _serializer.serialize(os, value);
    }

    /**
     * The older interface cannot ask for start-tag attributes, so none are added.
     */
    public Attribute[] getAttributes(Object value) {
        return null;
    }

    public String getMechanismType() {
        return null;
    }
}
