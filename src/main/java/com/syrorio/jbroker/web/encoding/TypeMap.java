package com.syrorio.jbroker.web.encoding;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.DeserializerFactory;
import javax.xml.rpc.encoding.SerializerFactory;

/**
 * Holds the mapping between a Java type (as defined by Class), an
 * XML type, and the SerializerFactory and DeserializerFactory
 * objects used to convert between them.
 */
public class TypeMap {
    
    //XML type
    private XMLType _xmlType;
    
    //Java class.
    private Class _javaType;
    
    // Serializer
    private SerializerFactory _serFactory;

    // Deserializer
    private DeserializerFactory _deserFactory;

    /**
     * Construct a TypeMapping
     * @param javaType
     * @param ser
     * @param des
     * @param qn
     */
    public TypeMap(Class javaType,Serializer ser,Deserializer des,QName qn) {
        // The XMLType starts with a null location URL. Registries set it later through
        // getXMLType().setLocationURLStr.
        this(javaType,ser,des,new XMLType(qn,null));
    }

    /**
     * Construct a TypeMapping
     * @param javaType
     * @param ser
     * @param des
     * @param xmlType
     */
    public TypeMap(Class javaType,Serializer ser,Deserializer des,XMLType xmlType) {
        _javaType = javaType;
        _xmlType = xmlType;
        // Wraps the given instances in default factories. The TypeMap keeps the factories, not the
        // instances.
        _serFactory = new DefaultSerializerFactory(ser);
        _deserFactory = new DefaultDeserializerFactory(des);
    }

    /**
     * Construct a TypeMapping
     * @param javaType
     * @param serializerfactory
     * @param deserializerfactory
     * @param qn
     */
    public TypeMap(Class javaType,
                   SerializerFactory serializerfactory,
                   DeserializerFactory deserializerfactory,QName qn) {
        this(javaType, serializerfactory, deserializerfactory, new XMLType(qn,null));
    }
    
    /**
     * Construct a TypeMapping
     * @param javaType
     * @param serializerfactory
     * @param deserializerfactory
     * @param xmlType
     */
    public TypeMap(Class javaType,
                   SerializerFactory serializerfactory,
                   DeserializerFactory deserializerfactory,XMLType xmlType) {
        // The Java type and XML type never change after construction. Only the factories can be
        // replaced, and removeSerializer/removeDeserializer set them to null. getQName delegates
        // to xmlType, so it must not be null.
        _javaType = javaType;
        _xmlType = xmlType;
        _serFactory = serializerfactory;
        _deserFactory = deserializerfactory;
    }

    /**
     * Get mapping java type
     * @return Class
     */

    public Class getJavaType() {
        return _javaType;
    }

    /**
     * Get mapping xml type QName
     * @return QName
     */
    public QName getQName() {
        return _xmlType.getQName();
    }

    /**
     * Get mapping xml type
     * @return XMLType
     */
    public XMLType getXMLType() {
        return _xmlType;
    }

    /**
     * Get mapping javaType to XML Type SerializerFactory.
     * @return SerializerFactory
     */
    public SerializerFactory getSerializerFactory() {
        return _serFactory;
    }

    /**
     * Get mapping XML Type to javaType DeserializerFactory.
     * @return DeserializerFactory
     */
    public DeserializerFactory getDeserializerFactory() {
        return _deserFactory;
    }

    /**
     * Set mapping javaType to XML Type SerializerFactory.
     * @param sf
     */
    public void setSerializerFactory(SerializerFactory sf) {
        _serFactory = sf;
    }

    /**
     * Set mapping XML Type to javaType DeserializerFactory.
     * @param df
     */
    public void setDeserializerFactory(DeserializerFactory df) {
        _deserFactory = df;
    }

    /**
     * gets a representative serializer for this mapping
     * @return Serializer
     */
    public Serializer getSerializer() {
        // Passes a null encoding style. The result is cast, so a factory returning another type
        // throws ClassCastException.
        return (Serializer)_serFactory.getSerializerAs(null);
    }

    /**
     * gets a representative deserializer for this mapping
     * @return Deserializer
     */
    public Deserializer getDeserializer() {
        return (Deserializer)_deserFactory.getDeserializerAs(null);
    }

    /**
     * gets a serializer representative for this mapping for the given encoding style
     * @return Serializer
     */
    public Serializer getSerializerAs(String encodingStyle) {
        return (Serializer)_serFactory.getSerializerAs(encodingStyle);
    }

    /**
     * gets a deserializer representative for this mapping for the given encoding style
     * @return Deserializer
     */
    public Deserializer getDeserializerAs(String encodingStyle) {
        return (Deserializer)_deserFactory.getDeserializerAs(encodingStyle);
    }

    /**
     * toString() method.
     * @return String
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(_javaType.getName());
        buf.append(",");
        buf.append(_xmlType.toString());
        return buf.toString();
    }    
}
