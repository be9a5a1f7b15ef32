package com.syrorio.jbroker.tools.wsdlast;

/**
 * A WSDL message. Modes: 1 input, 2 output, 4 fault. The class name is the Java exception class
 * of a fault message (null otherwise).
 */
public class ASTMessage {
    private String _name;
    /**
     * One of 1, 2 or 4; a fault message always has 4.
     */
    private int _mode;
    private ASTPart[] _parts;
    private String _className;

    /**
     * Package-private, so only classes in this package build messages.
     */
    ASTMessage(String name, int mode, ASTPart[] parts, String className) {
        _name = name;
        _mode = mode;
        _parts = parts;
        _className = className;
    }

    public String getName() {
        return _name;
    }

    public int getMode() {
        return _mode;
    }

    /** Never null. */
    public ASTPart[] getParts() {
        return _parts;
    }

    public String getClassName() {
        return _className;
    }
}
