package com.syrorio.jbroker.web.encoding;

/**
 * A type mapping could not be imported.
 */
public class TypeMappingException extends Exception {

    /**
     * Carries only a message; no cause is attached.
     */
    public TypeMappingException(String message) {
        super(message);
    }
}
