package com.syrorio.jbroker.web;

/**
 * A value to be written under the given element name, as generated code writes RPC element parts.
 */
public class ObjectWrapper {

    private final String _namespaceURI;
    private final String _localPart;
    private final Object _value;

    public ObjectWrapper(String namespaceURI, String localPart, Object value) {
        _namespaceURI = namespaceURI;
        _localPart = localPart;
        _value = value;
    }

    public String getNamespaceURI() {
        return _namespaceURI;
    }

    public String getLocalPart() {
        return _localPart;
    }

    public Object getValue() {
        return _value;
    }
}
