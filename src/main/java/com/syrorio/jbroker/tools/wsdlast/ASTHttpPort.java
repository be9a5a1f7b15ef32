package com.syrorio.jbroker.tools.wsdlast;

/**
 * A port with an http:address. Models built from Java interfaces have SOAP ports only, so
 * nothing here implements it; the generators still test for it.
 */
public interface ASTHttpPort {
    /**
     * The address this port gives in its http:address element.
     */
    String getLocation();
}
