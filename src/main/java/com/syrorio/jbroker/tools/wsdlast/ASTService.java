package com.syrorio.jbroker.tools.wsdlast;

/**
 * A WSDL service. The package is "" or ends with a dot; the file name is the simple name of the
 * generated service interface.
 */
public class ASTService {
    private String _name;
    /**
     * Either "" or ending in '.', so pkg + name is the qualified name, e.g. "a.b." + "S" gives
     * "a.b.S".
     */
    private String _package;
    private String _nsURI;
    private ASTPort[] _ports;

    ASTService(String name, String pkg, String nsURI, ASTPort[] ports) {
        _name = name;
        _package = pkg;
        _nsURI = nsURI;
        _ports = ports;
    }

    public String getName() {
        return _name;
    }

    public String getPackage() {
        return _package;
    }

    public String getFileName() {
        return _name;
    }

    public String getNsURI() {
        return _nsURI;
    }

    /**
     * The one name serves as service name, local name and file name.
     */
    public String getLocalName() {
        return _name;
    }

    public ASTPort[] getPorts() {
        return _ports;
    }
}
