package com.syrorio.jbroker.tools.wsdlast;

/**
 * A port with an http:address; the location may be null.
 */
public class ASTHttpPort extends ASTPort {
    private String _location;

    ASTHttpPort(String nsURI, String localName, ASTBinding binding, String location) {
        super(nsURI, localName, binding);
        _location = location;
    }

    public String getLocation() {
        return _location;
    }
}
