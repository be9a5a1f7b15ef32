package com.syrorio.jbroker.web;

/**
 * A value as generated code writes RPC element parts (the element name goes to writeObject too);
 * it is written with its xsi:type.
 */
public class ObjectWrapper {

    private final Object _value;

    public ObjectWrapper(String namespaceURI, String localPart, Object value) {
        // The namespace and local part are not kept; only the value is.
        _value = value;
    }

    public Object getValue() {
        return _value;
    }
}
