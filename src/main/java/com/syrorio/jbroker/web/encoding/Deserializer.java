package com.syrorio.jbroker.web.encoding;

import com.syrorio.jbroker.web.portable.InputStream;

import java.io.IOException;

/**
 * Reads a value's element content. It is called just after the start tag and leaves the end tag
 * for the encoding style.
 */
public interface Deserializer extends javax.xml.rpc.encoding.Deserializer {

    /**
     * This is the class the caller wants. BeanMarshaler falls back to its own class when it is
     * null.
     */
    Object deserialize(InputStream is, Class javaType) throws IOException;
}
