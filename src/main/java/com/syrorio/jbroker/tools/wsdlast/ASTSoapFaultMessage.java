package com.syrorio.jbroker.tools.wsdlast;

/**
 * A fault message. A complex-type fault carries the exception object itself as its part; a
 * simple fault carries the exception's one simple bean property, from which the client rebuilds
 * the exception through its one-argument constructor.
 */
public class ASTSoapFaultMessage extends ASTMessage {
    private boolean _complex;
    private String _namespace;

    ASTSoapFaultMessage(String name, ASTPart[] parts, String className, boolean complex, String namespace) {
        // The mode is always 4 (fault); there is no body-message mode here.
        super(name, 4, parts, className);
        _complex = complex;
        _namespace = namespace;
    }

    public boolean getComplexTypeFault() {
        return _complex;
    }

    public String getNamespace() {
        return _namespace;
    }
}
