/*
 * Pairs an XML type name with the location of its schema; the location can be filled in or changed
 * after construction, while the name stays fixed.
 */
package com.syrorio.jbroker.web.encoding;

import javax.xml.namespace.QName;

/**
 * An XML type name and the location of the schema that defines it (null when unknown).
 */
public class XMLType {

    private final QName _qname;
    private String _locationURLStr;

    public XMLType(QName qname, String locationURLStr) {
        _qname = qname;
        _locationURLStr = locationURLStr;
    }

    public QName getQName() {
        return _qname;
    }

    public String getLocationURLStr() {
        return _locationURLStr;
    }

    public void setLocationURLStr(String locationURLStr) {
        _locationURLStr = locationURLStr;
    }

    public boolean equals(Object o) {
        if (!(o instanceof XMLType)) {
            return false;
        }
        XMLType t = (XMLType) o;
        return (_qname == null ? t._qname == null : _qname.equals(t._qname))
            && (_locationURLStr == null ? t._locationURLStr == null
                : _locationURLStr.equals(t._locationURLStr));
    }

    /**
     * Only the QName feeds the hash, so objects that are equal always share it, and
     * setLocationURLStr never changes it; types that differ only in location collide but stay
     * unequal.
     */
    public int hashCode() {
        return (_qname == null ? 0 : _qname.hashCode());
    }

    public String toString() {
        return _qname + "," + _locationURLStr;
    }
}
