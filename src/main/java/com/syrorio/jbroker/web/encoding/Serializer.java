package com.syrorio.jbroker.web.encoding;

import com.syrorio.jbroker.web.portable.OutputStream;

import java.io.IOException;

/**
 * Writes a value's element content; the encoding style writes the element's own tags.
 */
public interface Serializer extends javax.xml.rpc.encoding.Serializer {

    /**
     * This is called after the start tag and its attributes are written. The caller writes the end
     * tag.
     */
    void serialize(OutputStream os, Object value) throws IOException;

    /**
     * Extra attributes for the value's start tag, or null.
     */
    Attribute[] getAttributes(Object value);
}
