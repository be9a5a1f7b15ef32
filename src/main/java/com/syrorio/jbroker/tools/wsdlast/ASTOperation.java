package com.syrorio.jbroker.tools.wsdlast;

/**
 * A WSDL operation made from one Java method. The name is the method name; the mangled name is
 * the same unless the method is overloaded, in which case it carries the parameter types after
 * "__" (e.g. "echo__int", "echo__String") and names the input message.
 */
public class ASTOperation {
    private String _name;
    private String _mangledName;
    private String _nsURI;
    private ASTMessage _input;
    private ASTMessage _output;
    /**
     * Must be non-null, possibly empty, because getFaults promises never to return null.
     */
    private ASTMessage[] _faults;

    /**
     * mangledName equals name unless the method is overloaded.
     */
    ASTOperation(String name, String mangledName, String nsURI, ASTMessage input, ASTMessage output, ASTMessage[] faults) {
        _name = name;
        _mangledName = mangledName;
        _nsURI = nsURI;
        _input = input;
        _output = output;
        _faults = faults;
    }

    public String getName() {
        return _name;
    }

    public String getMangledName() {
        return _mangledName;
    }

    public String getNsURI() {
        return _nsURI;
    }

    public boolean hasInput() {
        // When this is false, getInput returns null; callers test this first.
        return _input != null;
    }

    public ASTMessage getInput() {
        return _input;
    }

    public ASTMessage getOutput() {
        return _output;
    }

    /** Never null. */
    public ASTMessage[] getFaults() {
        return _faults;
    }
}
