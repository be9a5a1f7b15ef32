package com.syrorio.jbroker.web.encoding;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.TypeMapping;

/**
 * A TypeMapping backed by a map of TypeMaps.
 */
class TypeMappingImpl implements TypeMapping {

    /**
     * Stays null unless set or given to the Set constructor.
     */
    private String[] _supportedEncodings = null;

    /**
     * Each TypeMap is stored under four keys: its Class, its QName, javaName+QName.toString() and
     * javaName+namespaceURI. For java.lang.String with {urn:x}s, these are String.class, the
     * QName, "java.lang.String{urn:x}s" and "java.lang.Stringurn:x". A later put with the same
     * Class or QName overwrites that key, so single-key lookups return the latest registration.
     */
    private HashMap _typeMaps = new HashMap();
    
    public TypeMappingImpl() {
        super();
    }

    /**
     * Construct a TypeMappingImpl with the given set of encodings
     * and a hashmap of TypeMaps.
     * @param encodings
     * @param typeMaps
     */
    TypeMappingImpl(Set encodings,HashMap typeMaps) {
        // The encodings are copied into an array, but typeMaps is kept as given and shared with
        // the caller.
        super();
        _supportedEncodings = new String[encodings.size()];
        int i = 0;
        for(Iterator e = encodings.iterator();e.hasNext();) {
                _supportedEncodings[i++] = (String)e.next();
        }
        _typeMaps = typeMaps;
    }

    /**
     * Return the String[] of supported Encodings for
     * this TypeMapping.
     * @return String[]
     */
    public String[] getSupportedEncodings() {
        return _supportedEncodings;
    }

    /**
     * set supported encodings in a TypeMapping.
     * @param encodings
     */
    public void setSupportedEncodings(String[] encodings) {
        _supportedEncodings = encodings;
    }

    /**
     * Returns false unless there is a registration for both the javaType and xmlType
     * @param javaType
     * @param xmlType
     * @return boolean
     * @throws IllegalArgumentException
     */
    public boolean isRegistered(java.lang.Class javaType, javax.xml.namespace.QName xmlType) {
        if (javaType == null)
            throw new IllegalArgumentException("The javaType is null");
        if (xmlType == null)
            throw new IllegalArgumentException("The xmlType is null");

        // An exact pair registration wins. Otherwise it is true only when the latest TypeMap for
        // the class and the one for the QName are the same object, since TypeMap does not override
        // equals.
        if(get(javaType.getName()+xmlType.toString()) != null) {
            return true;
        }

        TypeMap tmj = get(javaType);
        TypeMap tmx = get(xmlType);

        if(tmj == null || tmx == null) {
            return false;
        }
        
        if(tmj.equals(tmx) == true) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Register associations between javaType, xmlType, serializerfactory and deserializerfactory 
     * @param javaType
     * @param xmlType
     * @param sf
     * @param df
     * @throws IllegalArgumentException
     */
    public void register(java.lang.Class javaType, javax.xml.namespace.QName xmlType, javax.xml.rpc.encoding.SerializerFactory sf, javax.xml.rpc.encoding.DeserializerFactory df) {

        if (javaType == null)
            throw new IllegalArgumentException("The javaType is null");
        if (xmlType == null)
            throw new IllegalArgumentException("The xmlType is null");
        if (sf == null)
            throw new IllegalArgumentException("The serializerfactory is null");
        if (df == null)
            throw new IllegalArgumentException("The deserializerfactory is null");

        TypeMap tm = new TypeMap(javaType,sf,df,xmlType);
        put(tm);
    }

    /**
     * Return java to XML Type Mapping SerializerFactory for given java class and XML type. 
     * @param javaType
     * @param xmlType
     * @return SerializerFactory
     */
    public javax.xml.rpc.encoding.SerializerFactory getSerializer(java.lang.Class javaType, javax.xml.namespace.QName xmlType) {
        
        // Null arguments return null here instead of throwing as register does.
        if(javaType == null) {
            return null;
        }

        if(xmlType == null) {
            return null;
        }

        TypeMap tm = get(javaType.getName()+xmlType.toString());
        if(tm != null) {
            return tm.getSerializerFactory();
        }

        // Falls back to any mapping for the Java type, then for the XML type, so the returned
        // factory may belong to a different pair. A TypeMap whose factory was cleared still
        // matches, and null is returned instead of trying the next key.
        TypeMap tmj = get(javaType);
        if(tmj != null) {
            return tmj.getSerializerFactory();
        }

        TypeMap tmq = get(xmlType);
        if(tmq != null) {
            return tmq.getSerializerFactory();
        }
        
        return null;
    }
    
    /**
     * Return XML to java Type Mapping DeserializerFactory for given java type and XML type. 
     * @param javaType
     * @param xmlType
     * @return DeserializerFactory
     */
    public javax.xml.rpc.encoding.DeserializerFactory getDeserializer(Class javaType, javax.xml.namespace.QName xmlType) {

        if(javaType == null) {
            return null;
        }

        if(xmlType == null) {
            return null;
        }

        TypeMap tm = get(javaType.getName()+xmlType.toString());

        if(tm != null) {
            return tm.getDeserializerFactory();
        }

        TypeMap tmj = get(javaType);
        if(tmj != null) {
            return tmj.getDeserializerFactory();
        }

        TypeMap tmq = get(xmlType);
        if(tmq != null) {
            return tmq.getDeserializerFactory();
        }
        
        return null;
    }

    /**
     * Remove a Serializer.
     * @param javaType
     * @param xmlType
     * @throws IllegalArgumentException
     */
    public void removeSerializer(java.lang.Class javaType, javax.xml.namespace.QName xmlType) {

        if (javaType == null)
            throw new IllegalArgumentException("The javaType is null");
        if (xmlType == null)
            throw new IllegalArgumentException("The xmlType is null");

        // Clears the factory of the exact pair; only when the pair has no TypeMap of its own are
        // the latest ones for the class and the QName cleared. The TypeMaps stay stored.
        TypeMap tm = get(javaType.getName()+xmlType.toString());
        if(tm != null) {
            tm.setSerializerFactory(null);
            return;
        }

        TypeMap tmj = get(javaType);
        if(tmj != null) {
            tmj.setSerializerFactory(null);
        }

        TypeMap tmq = get(xmlType);
        if(tmq != null) {
            tmq.setSerializerFactory(null);
        }
    }
    
    /**
     * Remove a Deserializer.
     * @param javaType
     * @param xmlType
     * @throws IllegalArgumentException
     */
    public void removeDeserializer(java.lang.Class javaType, javax.xml.namespace.QName xmlType) {

        if (javaType == null)
            throw new IllegalArgumentException("The javaType is null");
        if (xmlType == null)
            throw new IllegalArgumentException("The xmlType is null");

        TypeMap tm = get(javaType.getName()+xmlType.toString());

        if(tm != null) {
            tm.setDeserializerFactory(null);
            return;
        }
        
        TypeMap tmj = get(javaType);
        if(tmj != null) {
            tmj.setDeserializerFactory(null);
        }

        TypeMap tmq = get(xmlType);
        if(tmq != null) {
            tmq.setDeserializerFactory(null);
        }
    }

    //-------------------------------------------------------------------
    // Lookup TypeMap's (which contain Xml Type/Java Type/(De)Serializer)
    //-------------------------------------------------------------------
    /**
     * Get TypeMap based on javaType and qName.
     * @param javaType
     * @param qname
     * @return TypeMap
     */
    public TypeMap get(Class javaType,javax.xml.namespace.QName qname) {
        // Both arguments must be non-null. The key is javaName+QName.toString().
        return get(javaType.getName()+qname.toString());
    }

    /**
     * Get TypeMap based on javaType.
     * @param javaType
     * @return TypeMap
     */
    public TypeMap get(Class javaType) {
        return (TypeMap)_typeMaps.get(javaType);
    }

    /**
     * Get TypeMap based on javaType and XML type namespace URI.
     * @param javaType
     * @param namespaceURI
     * @return TypeMap
     */
    public TypeMap get(Class javaType,String namespaceURI) {
        // The key is the Java class name followed directly by the namespace URI, as put stores it.
        return (TypeMap)_typeMaps.get(javaType.getName()+namespaceURI);     
    }

    /**
     * Get TypeMap based on qName.
     * @param qname
     * @return TypeMap
     */
    public TypeMap get(javax.xml.namespace.QName qname) {
        return (TypeMap)_typeMaps.get(qname);
    }

    /**
     * Get TypeMap based on combination of 
     * java type name and XML Type qName.
     * @param key
     * @return TypeMap
     */
    public TypeMap get(String key) {
        return (TypeMap)_typeMaps.get(key);     
    }
    
    /**
     * Put TypeMap into _typeMaps
     * @param tm
     */
    public void put(TypeMap tm) {
        // All four keys point to the same TypeMap and overwrite earlier entries with equal keys.
        _typeMaps.put(tm.getJavaType(),tm);
        _typeMaps.put(tm.getQName(),tm);
        _typeMaps.put(tm.getJavaType().getName()+tm.getQName().toString(),tm);
        _typeMaps.put(tm.getJavaType().getName()+tm.getQName().getNamespaceURI(),tm);
    }
   
    /**
     * toString() method.
     * @return String
     */
    public String toString() {
        return _typeMaps.toString();
    }

    /**
     * Returns the live map and not a copy. Its values hold each TypeMap once per key.
     */
    Map getMap() {
        return _typeMaps;
    }
}
