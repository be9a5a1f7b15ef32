package com.syrorio.jbroker.tools.rmi2soap;

import com.syrorio.jbroker.tools.wsdlast.ASTDocument;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A generator of Java sources from a WSDL model. setASTDoc comes first; generate writes the
 * files, adds each one written to outFiles and skips those already in it, and returns false
 * when writing failed.
 */
public interface CodeGenerator {

    void setASTDoc(ASTDocument doc);

    /**
     * outFiles is shared by all generators of one class, which is how each file is written only
     * once.
     */
    boolean generate(Hashtable options, Vector outFiles);
}
