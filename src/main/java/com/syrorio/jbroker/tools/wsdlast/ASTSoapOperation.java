/*
 * Adds a SOAPAction and a source-form return type to an operation, answers fixed rpc-style and
 * SOAP-encoding values, and reads return, OUT-holder and attachment facts from its body messages.
 */
package com.syrorio.jbroker.tools.wsdlast;

/**
 * An operation bound to SOAP in rpc style with SOAP encoding, as made from a Java method.
 */
public class ASTSoapOperation extends ASTOperation {
    static final String SOAP_ENCODING = "http://schemas.xmlsoap.org/soap/encoding/";
    static final String SOAP_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";

    private String _action;
    private String _returnType;

    /**
     * The input and output are typed as body messages because getReturnPart, isVoid and
     * hasOutParameters cast getOutput() back to ASTSoapBodyMessage, so those methods need an
     * output message.
     */
    ASTSoapOperation(String name, String mangledName, String nsURI, ASTSoapBodyMessage input,
                     ASTSoapBodyMessage output, ASTMessage[] faults, String action, String returnType) {
        super(name, mangledName, nsURI, input, output, faults);
        _action = action;
        _returnType = returnType;
    }

    /** The SOAPAction, unquoted. */
    public String getAction() {
        return _action;
    }

    /**
     * Always false, so every operation of this kind is rpc style.
     */
    public boolean isDocument() {
        return false;
    }

    public String getEncodingStyle() {
        return SOAP_ENCODING;
    }

    public String getInputEncodingStyle() {
        return SOAP_ENCODING;
    }

    public String getOutputEncodingStyle() {
        return SOAP_ENCODING;
    }

    public String getSOAPURI() {
        return SOAP_ENVELOPE;
    }

    public String getMethodName() {
        return getName();
    }

    /** The Java return type as written in source; "void" for none. */
    public String getReturnType() {
        return _returnType;
    }

    /**
     * The return part is the output's mode-2 part that has no holder type; pure OUT holders share
     * mode 2 but are left out.
     */
    public ASTPart getReturnPart() {
        return ((ASTSoapBodyMessage) getOutput()).getReturnPart();
    }

    public boolean isVoid() {
        return getReturnPart() == null;
    }

    public boolean hasOutParameters() {
        return ((ASTSoapBodyMessage) getOutput()).hasOutParameters();
    }

    public boolean hasMimeInput() {
        return hasMimePart(getInput());
    }

    public boolean hasMimeOutput() {
        return hasMimePart(getOutput());
    }

    /**
     * Each part is cast to ASTSoapPart, so the message must hold only such parts; the loop stops
     * at the first part whose Java class maps to an attachment MIME type.
     */
    private static boolean hasMimePart(ASTMessage message) {
        ASTPart[] parts = message.getParts();
        for (int i = 0; i < parts.length; i++) {
            if (((ASTSoapPart) parts[i]).getMimePart())
                return true;
        }
        return false;
    }
}
