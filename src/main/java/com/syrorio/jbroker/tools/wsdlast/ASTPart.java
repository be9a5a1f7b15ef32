package com.syrorio.jbroker.tools.wsdlast;

import com.syrorio.jbroker.util.PrimitiveUtil;

import javax.xml.namespace.QName;

/**
 * A message part. Modes: 1 IN parameter, 2 return value (or pure OUT holder), 3 INOUT holder,
 * 4 fault. The Java class is the type the part carries on the wire: the holder's value type for
 * holders, the exception class for faults. The data type is the Java type as written in the
 * signature (the holder class for holders).
 */
public class ASTPart {
    private String _name;
    private int _mode;
    private Class _javaClass;
    private String _dataType;
    /**
     * The holder's value type. It is null for parts that are no holder, which is how mode-2 return
     * parts are told from pure OUT holders.
     */
    private String _inOutType;
    private boolean _remote;
    /**
     * The QName and the element flag are not constructor arguments; they stay null and false until
     * the setters are called.
     */
    private QName _qname;
    private boolean _element;

    ASTPart(String name, int mode, Class javaClass, String dataType, String inOutType, boolean remote) {
        _name = name;
        _mode = mode;
        _javaClass = javaClass;
        _dataType = dataType;
        _inOutType = inOutType;
        _remote = remote;
    }

    public String getName() {
        return _name;
    }

    public String getJavafiedName() {
        // The same as the name, with no conversion applied.
        return _name;
    }

    public int getMode() {
        return _mode;
    }

    public Class getJavaClass() {
        return _javaClass;
    }

    public String getClassName() {
        return ASTDocument.sourceName(_javaClass);
    }

    public String getDataType() {
        return _dataType;
    }

    /** The type of the holder's value field; null when the part is no holder. */
    public String getInOutType() {
        return _inOutType;
    }

    public boolean isPrimitive() {
        // Tests the data type, so a holder part is never primitive even when its value is;
        // ASTSoapPart.isInOutPrimitive tests the value type.
        return PrimitiveUtil.isPrimitive(_dataType);
    }

    /** A fault part of a java.rmi.RemoteException. */
    public boolean isRemote() {
        return _remote;
    }

    /** A fault part of an application exception. */
    public boolean isAppEx() {
        // A fault part (mode 4) that is not a RemoteException.
        return _mode == 4 && !_remote;
    }

    public QName getQName() {
        return _qname;
    }

    public void setQName(QName qname) {
        _qname = qname;
    }

    public boolean isElement() {
        return _element;
    }

    public void setElement(boolean element) {
        _element = element;
    }
}
