/*
 * Holds a port's namespace URI and local name, which together form its QName, and the binding it
 * uses; only this package can construct one.
 */
package com.syrorio.jbroker.tools.wsdlast;

/**
 * A WSDL port: its QName and its binding.
 */
public class ASTPort {
    private String _nsURI;
    private String _localName;
    private ASTBinding _binding;

    ASTPort(String nsURI, String localName, ASTBinding binding) {
        _nsURI = nsURI;
        _localName = localName;
        _binding = binding;
    }

    public String getNsURI() {
        return _nsURI;
    }

    public String getLocalName() {
        return _localName;
    }

    public ASTBinding getBinding() {
        return _binding;
    }
}
