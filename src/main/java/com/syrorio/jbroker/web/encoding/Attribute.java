package com.syrorio.jbroker.web.encoding;

import javax.xml.namespace.QName;

/**
 * An attribute a Serializer asks to have written on the value's start tag.
 */
public class Attribute {

    /**
     * The value is stored as raw text. SOAPEncodingStyle escapes &, < and ' when it writes the
     * start tag.
     */
    private final QName _name;
    private final String _value;

    public Attribute(QName name, String value) {
        _name = name;
        _value = value;
    }

    public QName getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }
}
