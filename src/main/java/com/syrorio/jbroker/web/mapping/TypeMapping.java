package com.syrorio.jbroker.web.mapping;

import com.syrorio.jbroker.web.encoding.XMLType;

/**
 * The older mapping API's record of a Java type, an XML type and their (de)serializers.
 */
public interface TypeMapping {

    Class getJavaType();

    /**
     * Besides the QName, the XMLType carries the schema location, which may be null.
     */
    XMLType getXMLType();

    Serializer getSerializer();

    Deserializer getDeserializer();
}
