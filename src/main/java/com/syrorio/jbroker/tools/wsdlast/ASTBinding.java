package com.syrorio.jbroker.tools.wsdlast;

/**
 * A WSDL binding of one port type. The package is "" or ends with a dot ("a.b."); the port type
 * class name is the interface's simple name; the file name is the base of the stub class name.
 */
public class ASTBinding {
    private String _name;
    private String _package;
    private String _portTypeClassName;
    private ASTOperation[] _operations;

    /**
     * Only the model builder creates bindings. pkg keeps its trailing dot, so pkg plus a simple
     * name forms a qualified name.
     */
    ASTBinding(String name, String pkg, String portTypeClassName, ASTOperation[] operations) {
        _name = name;
        _package = pkg;
        _portTypeClassName = portTypeClassName;
        _operations = operations;
    }

    public String getName() {
        return _name;
    }

    public String getPackage() {
        return _package;
    }

    /**
     * This is the same value as getPortTypeClassName, e.g. "Demo".
     */
    public String getFileName() {
        return _portTypeClassName;
    }

    public String getPortTypeClassName() {
        return _portTypeClassName;
    }

    public ASTOperation[] getOperations() {
        return _operations;
    }
}
