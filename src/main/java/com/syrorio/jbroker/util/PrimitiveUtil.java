package com.syrorio.jbroker.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Java primitive type names and their wrapper classes.
 */
public final class PrimitiveUtil {

    /** Primitive type name, e.g. "int", to its wrapper class name, e.g. "java.lang.Integer". */
    public static final Map primitiveWrappers = new HashMap();

    static {
        // void is not listed, so isPrimitive("void") is false.
        primitiveWrappers.put("boolean", "java.lang.Boolean");
        primitiveWrappers.put("byte", "java.lang.Byte");
        primitiveWrappers.put("char", "java.lang.Character");
        primitiveWrappers.put("double", "java.lang.Double");
        primitiveWrappers.put("float", "java.lang.Float");
        primitiveWrappers.put("int", "java.lang.Integer");
        primitiveWrappers.put("long", "java.lang.Long");
        primitiveWrappers.put("short", "java.lang.Short");
    }

    public static boolean isPrimitive(String type) {
        // Exact, case-sensitive names: "Integer" and "int[]" are not primitive.
        return primitiveWrappers.containsKey(type);
    }

    /**
     * Null for anything that is not a primitive type name, arrays such as "int[]" included.
     */
    public static String getPrimitiveWrapper(String type) {
        return (String) primitiveWrappers.get(type);
    }
}
