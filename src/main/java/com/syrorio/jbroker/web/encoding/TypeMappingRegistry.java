package com.syrorio.jbroker.web.encoding;

import java.util.Properties;

import javax.xml.namespace.QName;

/**
 * A JAX-RPC registry that also looks up TypeMaps and imports six-token mapping lines.
 */
public interface TypeMappingRegistry extends javax.xml.rpc.encoding.TypeMappingRegistry {

    TypeMap get(Class type);

    TypeMap get(QName xmlType);

    /**
     * Looks up by class and XML type together. SOAPEncodingStyle uses this when a caller names the
     * XML type to write a class as.
     */
    TypeMap get(Class type, QName xmlType);

    /**
     * Each value is "javaClass serializerClass deserializerClass nsURI localPart location".
     */
    void importTypeMappings(Properties props) throws TypeMappingException;
}
