package com.syrorio.jbroker.tools.wsdlast;

import com.syrorio.jbroker.util.PrimitiveUtil;

import java.awt.Image;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;

/**
 * A part bound to the SOAP body, or a MIME attachment when its Java type is one that JAX-RPC 1.1
 * carries as an attachment. Parts built from Java interfaces carry no separate schema type.
 */
public class ASTSoapPart extends ASTPart {

    ASTSoapPart(String name, int mode, Class javaClass, String dataType, String inOutType, boolean remote) {
        super(name, mode, javaClass, dataType, inOutType, remote);
    }

    public boolean getMimePart() {
        return getMimeType() != null;
    }

    /**
     * The content type of an attachment, as the runtime's content handlers read it back: image/*
     * gives an Image, text/xml a Source; a DataHandler's bytes go as they are. Null for a body part.
     */
    public String getMimeType() {
        Class c = getJavaClass();
        // Compares exact classes, so a subclass such as java.awt.image.BufferedImage is a body
        // part, not an attachment.
        return (c == DataHandler.class) ? "application/octet-stream" : (c == Image.class) ? "image/png"
            : (c == Source.class) ? "text/xml" : null;
    }

    public QName getTypeQName() {
        // Always null, because these parts carry no schema type of their own.
        return null;
    }

    public boolean isInOutPrimitive() {
        // A holder whose value type, not the holder class, is primitive.
        return getInOutType() != null && PrimitiveUtil.isPrimitive(getInOutType());
    }
}
