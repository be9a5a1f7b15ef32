/*
 * Wraps a single Deserializer for the JAX-RPC registry: getDeserializerAs returns that same
 * instance whatever mechanism type is asked for, null included.
 */
package com.syrorio.jbroker.web.encoding;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.rpc.encoding.DeserializerFactory;

/**
 * Hands out one Deserializer for every mechanism type.
 */
public class DefaultDeserializerFactory implements DeserializerFactory {

    private final Deserializer _deserializer;

    public DefaultDeserializerFactory(Deserializer deserializer) {
        _deserializer = deserializer;
    }

    public javax.xml.rpc.encoding.Deserializer getDeserializerAs(String mechanismType) {
        return _deserializer;
    }

    /**
     * No mechanism type is advertised, although every one is served by the same deserializer.
     */
    public Iterator getSupportedMechanismTypes() {
        return Collections.EMPTY_LIST.iterator();
    }
}
