package com.syrorio.jbroker.tools.wsdlast;

/**
 * A WSDL port type made from a Java interface; the name is the interface's fully qualified name.
 */
public class ASTPortType {
    private String _name;
    private String _nsURI;
    /**
     * One operation per interface method; overloads stay apart through their mangled names.
     */
    private ASTOperation[] _operations;

    ASTPortType(String name, String nsURI, ASTOperation[] operations) {
        _name = name;
        _nsURI = nsURI;
        _operations = operations;
    }

    public String getName() {
        return _name;
    }

    public String getNsURI() {
        return _nsURI;
    }

    public ASTOperation[] getOperations() {
        return _operations;
    }
}
