package com.syrorio.jbroker.tools.wsdlast;

/**
 * A SOAP binding; the namespace is that of its port type.
 */
public class ASTSoapBinding extends ASTBinding {
    private String _nsURI;

    ASTSoapBinding(String name, String pkg, String portTypeClassName, ASTOperation[] operations, String nsURI) {
        super(name, pkg, portTypeClassName, operations);
        _nsURI = nsURI;
    }

    public String getNsURI() {
        return _nsURI;
    }

    public boolean hasOperations() {
        // False for a null operation array as well as an empty one.
        return getOperations() != null && getOperations().length > 0;
    }
}
