/*
 * Wraps a single Serializer for the JAX-RPC registry, as PrimitiveTypeMapper does for each
 * Marshaler: the same instance comes back for any mechanism type.
 */
package com.syrorio.jbroker.web.encoding;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.rpc.encoding.SerializerFactory;

/**
 * Hands out one Serializer for every mechanism type.
 */
public class DefaultSerializerFactory implements SerializerFactory {

    private final Serializer _serializer;

    public DefaultSerializerFactory(Serializer serializer) {
        _serializer = serializer;
    }

    public javax.xml.rpc.encoding.Serializer getSerializerAs(String mechanismType) {
        return _serializer;
    }

    /**
     * The empty iterator advertises no mechanism types, although any is served.
     */
    public Iterator getSupportedMechanismTypes() {
        return Collections.EMPTY_LIST.iterator();
    }
}
