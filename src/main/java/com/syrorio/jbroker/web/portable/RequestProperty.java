/*
 * An immutable key and value pair for a request; both strings are stored exactly as given, null
 * included.
 */
package com.syrorio.jbroker.web.portable;

/**
 * A key/value pair set on a request.
 */
public class RequestProperty {

    private final String _key;
    private final String _value;

    public RequestProperty(String key, String value) {
        _key = key;
        _value = value;
    }

    public String getKey() {
        return _key;
    }

    public String getValue() {
        return _value;
    }
}
