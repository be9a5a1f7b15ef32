/*
 * Lets a deserializer of the older mapping interface stand where an encoding Deserializer is
 * needed: deserialize passes the stream and class straight through, and the result or any
 * IOException comes back unchanged.
 */
package com.syrorio.jbroker.web.encoding;

import com.syrorio.jbroker.web.portable.InputStream;

import java.io.IOException;

/**
 * Adapts a deserializer of the older mapping API.
 */
public class DeserializerDelegate implements Deserializer {

    private final com.syrorio.jbroker.web.mapping.Deserializer _deserializer;

    public DeserializerDelegate(com.syrorio.jbroker.web.mapping.Deserializer deserializer) {
        _deserializer = deserializer;
    }

    public Object deserialize(InputStream is, Class javaType) throws IOException {
        return _deserializer.deserialize(is, javaType);
    }

    public String getMechanismType() {
        return null;
    }
}
