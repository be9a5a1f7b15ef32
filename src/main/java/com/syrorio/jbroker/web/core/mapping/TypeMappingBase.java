package com.syrorio.jbroker.web.core.mapping;

import com.syrorio.jbroker.web.encoding.TypeMap;

/**
 * A built-in mapping class: it supplies the TypeMaps it registers.
 */
public abstract class TypeMappingBase {

    /**
     * Namespace of the built-in types; their schemas are classpath resources under "schemas".
     */
    protected static final String JBROKER_NS = "http://schemas.silverstream.com/jBroker";

    /**
     * Each TypeMap returned is put as is into a new registry by
     * PrimitiveTypeMapper.createDefaultTypeMappingRegistry.
     */
    public abstract TypeMap[] getTypeMappings();

    /**
     * The schema location of a built-in type: the namespace plus "/typeName.xsd", read from the
     * classpath resource "schemas/typeName.xsd".
     */
    public static String getLocation(String typeName) {
        // No character of typeName is escaped. For example, "Set" gives JBROKER_NS + "/Set.xsd".
        return JBROKER_NS + "/" + typeName + ".xsd";
    }
}
