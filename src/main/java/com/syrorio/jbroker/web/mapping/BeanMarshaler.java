/*
 * Forwards the older mapping API's serialize and deserialize to one encoding BeanMarshaler per
 * instance, unchanged.
 */
package com.syrorio.jbroker.web.mapping;

import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;

import java.io.IOException;

/**
 * The older mapping API's bean marshaler; it hands on to the encoding one.
 */
public class BeanMarshaler implements Serializer, Deserializer {

    /**
     * Built with no class, so no properties are cached and the object's class is introspected on
     * every call; deserialize also needs a non-null javaType, since there is no default class to
     * fall back on.
     */
    private final com.syrorio.jbroker.web.encoding.BeanMarshaler _marshaler =
        new com.syrorio.jbroker.web.encoding.BeanMarshaler();

    public void serialize(OutputStream os, Object value) throws IOException {
        _marshaler.serialize(os, value);
    }

    public Object deserialize(InputStream is, Class javaType) throws IOException {
        return _marshaler.deserialize(is, javaType);
    }
}
