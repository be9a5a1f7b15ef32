package com.syrorio.jbroker.tools.wsdlast;

/**
 * An input or output message bound to the SOAP body.
 */
public class ASTSoapBodyMessage extends ASTMessage {

    ASTSoapBodyMessage(String name, int mode, ASTPart[] parts) {
        super(name, mode, parts, null);
    }

    public boolean hasParts() {
        return getParts().length > 0;
    }

    /** True when the message has pure OUT holder parts (mode 2 with a holder type). */
    public boolean hasOutParameters() {
        ASTPart[] parts = getParts();
        for (int i = 0; i < parts.length; i++) {
            // Mode 2 with a holder type is a pure OUT holder; mode 2 without one is the return
            // value.
            if (parts[i].getMode() == 2 && parts[i].getInOutType() != null)
                return true;
        }
        return false;
    }

    /** True when no part is the return value. */
    public boolean isVoid() {
        return getReturnPart() == null;
    }

    ASTPart getReturnPart() {
        ASTPart[] parts = getParts();
        for (int i = 0; i < parts.length; i++) {
            // The first mode-2 part without a holder type is taken as the return value.
            if (parts[i].getMode() == 2 && parts[i].getInOutType() == null)
                return parts[i];
        }
        return null;
    }
}
