package com.syrorio.jbroker.tools.wsdlast;

import com.syrorio.jbroker.util.PrimitiveUtil;

import javax.xml.namespace.QName;

/**
 * A part bound to the SOAP body. Parts built from Java interfaces are never MIME attachments and
 * carry no separate schema type.
 */
public class ASTSoapPart extends ASTPart {

    ASTSoapPart(String name, int mode, Class javaClass, String dataType, String inOutType, boolean remote) {
        super(name, mode, javaClass, dataType, inOutType, remote);
    }

    public boolean getMimePart() {
        return false;
    }

    public String getMimeType() {
        return null;
    }

    public QName getTypeQName() {
        return null;
    }

    public boolean isInOutPrimitive() {
        return getInOutType() != null && PrimitiveUtil.isPrimitive(getInOutType());
    }
}
