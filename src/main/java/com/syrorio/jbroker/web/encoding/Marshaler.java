package com.syrorio.jbroker.web.encoding;

/**
 * Both directions in one object.
 */
public interface Marshaler extends Serializer, Deserializer {
}
