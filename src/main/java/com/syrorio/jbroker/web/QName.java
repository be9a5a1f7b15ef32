package com.syrorio.jbroker.web;

import java.io.Serializable;

/**
 * A qualified XML name: namespace URI plus local part. Equal when both parts are equal.
 */
public class QName implements Serializable {

    private final String _namespaceURI;
    private final String _localPart;

    public QName(String namespaceURI, String localPart) {
        _namespaceURI = namespaceURI;
        _localPart = localPart;
    }

    public String getNamespaceURI() {
        return _namespaceURI;
    }

    public String getLocalPart() {
        return _localPart;
    }

    public boolean equals(Object o) {
        if (!(o instanceof QName)) {
            return false;
        }
        QName q = (QName) o;
        // A null part equals only another null part.
        return (_namespaceURI == null ? q._namespaceURI == null : _namespaceURI.equals(q._namespaceURI))
            && (_localPart == null ? q._localPart == null : _localPart.equals(q._localPart));
    }

    public int hashCode() {
        // Null counts as 0, matching equals: (null, "a") hashes to "a".hashCode().
        return (_namespaceURI == null ? 0 : _namespaceURI.hashCode()) * 31
            + (_localPart == null ? 0 : _localPart.hashCode());
    }

    /**
     * "{namespaceURI}localPart", or the local part alone when there is no namespace.
     */
    public String toString() {
        // An empty namespace prints like a null one, though the two names are not equal.
        if (_namespaceURI == null || _namespaceURI.length() == 0) {
            return _localPart;
        }
        return "{" + _namespaceURI + "}" + _localPart;
    }
}
