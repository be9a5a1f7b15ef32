package com.syrorio.jbroker.tools.wsdlast;

/**
 * A port with a soap:address; the location may be null.
 */
public class ASTSoapPort extends ASTPort {
    /**
     * May be null.
     */
    private String _location;

    ASTSoapPort(String nsURI, String localName, ASTBinding binding, String location) {
        super(nsURI, localName, binding);
        _location = location;
    }

    public String getLocation() {
        return _location;
    }
}
