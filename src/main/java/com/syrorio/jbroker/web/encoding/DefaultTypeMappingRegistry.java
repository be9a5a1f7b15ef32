/*
 * Keeps one default TypeMappingImpl plus a map from string keys to further TypeMappingImpl
 * instances. Those keys are encoding-style URIs when set through register, and XML namespace URIs
 * when filled from a TypeMapper or by put. Every TypeMap lookup checks the default mapping first,
 * then walks the keyed mappings in HashMap order and returns the first hit. The import methods
 * read Properties whose values are space-separated lines, load the named classes, and register
 * each mapping into the default mapping only. register and registerDefault cast their argument to
 * TypeMappingImpl, so any other TypeMapping implementation fails with ClassCastException.
 */
package com.syrorio.jbroker.web.encoding;

import com.syrorio.jbroker.web.mapping.TypeMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.DeserializerFactory;
import javax.xml.rpc.encoding.SerializerFactory;
import javax.xml.rpc.encoding.TypeMapping;

public class DefaultTypeMappingRegistry 
    implements TypeMappingRegistry {

    //Default encoding TypeMapping
    private TypeMappingImpl  _defaultTM = new TypeMappingImpl();
    /**
     * Values are always TypeMappingImpl, because register casts on the way in; getFromAll,
     * iterator and put rely on that cast succeeding.
     */
    private final HashMap _enctmMap = new HashMap();

    /**
     * default construct to construct a DefaultTypeMappingRegistry
     */
    public DefaultTypeMappingRegistry() {
        super();
    }

    /**
     * return a DefaultTypeMappingRegistry that was populated with the
     * given TypeMapper.
     * @param typeMapper TypeMapper that contains TypeMappings.
     */
    public DefaultTypeMappingRegistry(TypeMapper typeMapper) {
        super();

        // Each mapper entry goes into the mapping keyed by its XML type's namespace URI, which is
        // created and registered the first time that namespace is seen.
        for(Iterator i = typeMapper.iterator();i.hasNext();) {
            com.syrorio.jbroker.web.mapping.TypeMapping tm = 
                (com.syrorio.jbroker.web.mapping.TypeMapping)i.next();
            // Rebuilds the XML type name as a javax.xml.namespace.QName, since every mapping in
            // this registry is keyed on that class.
            QName qn = new QName(tm.getXMLType().getQName().getNamespaceURI(),
                                 tm.getXMLType().getQName().getLocalPart());
            TypeMapping tmap = getTypeMapping(qn.getNamespaceURI());
            if(tmap == null) {
                tmap = createTypeMapping();
                register(tm.getXMLType().getQName().getNamespaceURI(),tmap);
            }
            // The mapper's serializer and deserializer are wrapped in delegates so that the
            // JAX-RPC factory types can hand them out.
            SerializerFactory sf = 
                new DefaultSerializerFactory(
                    new SerializerDelegate(tm.getSerializer()));
            DeserializerFactory df = 
                new DefaultDeserializerFactory(
                    new DeserializerDelegate(tm.getDeserializer()));
            // register builds a fresh TypeMap with no location, so the mapper's location URL
            // string is copied onto the stored entry afterwards.
            tmap.register(tm.getJavaType(),qn,sf,df);
            if(tmap instanceof TypeMappingImpl) {
                TypeMap tmm = ((TypeMappingImpl)tmap).get(tm.getJavaType(),qn);
                tmm.getXMLType().setLocationURLStr(tm.getXMLType().getLocationURLStr());
            }
        }
    }

    /**
     * Replaces whatever was stored under the key and returns the previous mapping, or null. The
     * cast runs before put, so a wrong type leaves the map unchanged.
     */
    public TypeMapping register(String encodingStyleURI,TypeMapping typeMapping) {
        TypeMapping orig = (TypeMapping)_enctmMap.get(encodingStyleURI);
        _enctmMap.put(encodingStyleURI,(TypeMappingImpl)typeMapping);
        return orig;
    }

    
    /**
     * Only a null mapping is rejected; anything that is not a TypeMappingImpl fails on the cast
     * instead.
     */
    public void registerDefault(TypeMapping typeMapping) {
        if (typeMapping == null)
            throw new IllegalArgumentException("default TypeMapping can not be null!");
        _defaultTM = (TypeMappingImpl) typeMapping;
    }
    
    public TypeMapping getDefaultTypeMapping() {
        return _defaultTM;
    }

    /**
     * The order of the URIs follows the HashMap key set and is not defined.
     */
    public String[] getRegisteredEncodingStyleURIs() {
        Set set = _enctmMap.keySet();
        String[] uris = new String[set.size()];
        int i = 0;
        for(Iterator iter = set.iterator(); iter.hasNext();) {
            uris[i++] = (String) iter.next();
        }
        return uris;
    }

    /**
     * A null URI returns the default mapping, while an unknown URI returns null.
     */
    public TypeMapping getTypeMapping(String encodingStyleURI) {
        if (encodingStyleURI == null)
            return _defaultTM;
        return (TypeMapping) _enctmMap.get(encodingStyleURI);
    }

    /**
     * Registers the new mapping under the URI and replaces any mapping already there; the
     * no-argument overload below registers nothing.
     */
    public TypeMapping createTypeMapping(String encodingStyleURI) {
        TypeMappingImpl tm = new TypeMappingImpl();
        register(encodingStyleURI,tm);
        return tm;
    }

    public TypeMapping createTypeMapping() {
        TypeMappingImpl tm = new TypeMappingImpl();
        return tm;
    }

    public TypeMapping unregisterTypeMapping(String encodingStyleURI) {
        return (TypeMapping)_enctmMap.remove(encodingStyleURI);
    }

    /**
     * Matches by identity and removes every entry holding that instance, so a mapping stored under
     * two URIs disappears from both.
     */
    public boolean removeTypeMapping(TypeMapping typeMapping) {
        boolean removed = false;
        for(Iterator iter = _enctmMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (entry.getValue() == typeMapping) {
                iter.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * The default mapping is kept.
     */
    public void clear() {
        _enctmMap.clear();
    }

    //-------------------------------------------------------------------
    // Lookup Serializers/Deserializers
    //-------------------------------------------------------------------
    /* Note that the lookup order is as follows:
     * 1) Lookup the mapping in the default TypeMapping
     * 2) Lookup the mapping in the non-default TypeMappings. */


    public TypeMap get(Class type) {
        // TypeMappingImpl keys each TypeMap under the bare class as well, so a class registered
        // with several QNames yields whichever was put last in that mapping.
        TypeMap map = _defaultTM.get(type);
        if(map != null) {
            return map;
        }
        return getFromAll(type);
    }

    private TypeMap getFromAll(Class type) {
        TypeMap map = null;
        for(Iterator iter = _enctmMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            map = ((TypeMappingImpl)entry.getValue()).get(type);
            if(map != null) {
                return map;
            }
        }
        return null;
    }
    
    public TypeMap get(Class type, QName qName) {
        TypeMap map = _defaultTM.get(type,qName);
        if(map != null) {
            return map;
        }
        return getFromAll(type, qName);
    }

    /**
     * Looks up by the namespace URI and local part of the XML type.
     */
    public TypeMap get(Class type, String namespaceURI, String localPart) {
        return get(type, new QName(namespaceURI, localPart));
    }

    private TypeMap getFromAll(Class type, QName qName) {
        TypeMap map = null;
        for(Iterator iter = _enctmMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            map = ((TypeMappingImpl)entry.getValue()).get(type,qName);
            if(map != null) {
                return map;
            }
        }
        return null;
    }
    
    /**
     * Matches on the class name concatenated with the namespace URI, one of the four keys
     * TypeMappingImpl.put stores.
     */
    public TypeMap get(Class type, String uri) {
        TypeMap map = _defaultTM.get(type,uri);
        if(map != null) {
            return map;
        }
        return getFromAll(type, uri);
    }

    private TypeMap getFromAll(Class type, String uri) {
        TypeMap map = null;
        for(Iterator iter = _enctmMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            map = ((TypeMappingImpl)entry.getValue()).get(type,uri);
            if(map != null) {
                return map;
            }
        }
        return null;
    }
    
    public TypeMap get(QName qName) {
        TypeMap map = _defaultTM.get(qName);
        if(map != null) {
            return map;
        }
        return getFromAll(qName);
    }

    private TypeMap getFromAll(QName qName) {
        TypeMap map = null;
        for(Iterator iter = _enctmMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            map = ((TypeMappingImpl)entry.getValue()).get(qName);
            if(map != null) {
                return map;
            }
        }
        return null;
    }

    /**
     * Converts the broker's own QName to the javax QName that the mappings are keyed by.
     */
    public TypeMap get(com.syrorio.jbroker.web.QName qName) {
        QName q = new QName(qName.getNamespaceURI(),qName.getLocalPart());
        return get(q);
    }

    /**
     * Files the TypeMap in the mapping for its QName's namespace URI, creating and registering
     * that mapping when none exists.
     */
    public void put(TypeMap map) {
        TypeMappingImpl tm = 
            (TypeMappingImpl)getTypeMapping(map.getQName().getNamespaceURI());
        if(tm == null) {
            tm = (TypeMappingImpl)createTypeMapping();
            register(map.getQName().getNamespaceURI(),tm);
        }
        tm.put(map);
    }

    /**
     * Collects the values of each mapping's internal map. A TypeMap therefore appears once for
     * each of its keys still pointing to it, and the default mapping's entries come last.
     */
    public Iterator iterator() {
        ArrayList list = new ArrayList();

        for(Iterator iter = _enctmMap.values().iterator(); iter.hasNext();) {
            TypeMappingImpl tmi = (TypeMappingImpl)iter.next();
            for(Iterator i = tmi.getMap().values().iterator(); i.hasNext();) {
                list.add(i.next());
            }
        }

        TypeMappingImpl tmi = 
            (TypeMappingImpl)getDefaultTypeMapping();
        for(Iterator i = tmi.getMap().values().iterator(); i.hasNext();) {
            list.add(i.next());
        }

        return list.iterator();
    }

    public void importTypeMappings(String typeMappingsResource)
        throws TypeMappingException,IOException {
        // The thread context class loader resolves both the resource and the classes named in it.
        importTypeMappings(typeMappingsResource,Thread.currentThread().getContextClassLoader());
    }

    public void importTypeMappings(String typeMappingsResource,ClassLoader loader) 
        throws TypeMappingException,IOException {
        // getResources returns every matching resource visible to the loader, and each one is
        // imported in turn. If there are none, an IOException is thrown before anything is
        // imported.
        Enumeration e = loader.getResources(typeMappingsResource);
        if(!e.hasMoreElements()) {
            throw new IOException(typeMappingsResource+" not found");
        }
        while(e.hasMoreElements()) {
            InputStream is = ((URL)e.nextElement()).openStream();
            try {
                importTypeMappings(is,loader);
            } finally {
                is.close();
            }
        }
    }

    public void importTypeMappingsFromFile(String typeMappingsFile)
        throws TypeMappingException,IOException {
        importTypeMappingsFromFile(typeMappingsFile,Thread.currentThread().getContextClassLoader());
    }

    public void importTypeMappingsFromFile(String typeMappingsFile,ClassLoader loader) 
        throws TypeMappingException,IOException {
        // Reads a file-system path rather than a class-path resource.
        FileInputStream fis = new FileInputStream(typeMappingsFile);
        try {
            importTypeMappings(fis,loader);
        } finally {
            fis.close();
        }
    }

    public void importTypeMappings(InputStream typeMappingsResource,ClassLoader loader)
        throws IOException, TypeMappingException {
        Properties p = new Properties();
        p.load(typeMappingsResource);
        importTypeMappings(p,loader);
    }

    public void importTypeMappings(String typeMappingsResource,Servlet servlet) 
        throws TypeMappingException,ServletException,IOException {
        importTypeMappings(typeMappingsResource, servlet,Thread.currentThread().getContextClassLoader());
    }
    
    public void importTypeMappings(String typeMappingsResource,Servlet servlet, ClassLoader loader) 
        throws TypeMappingException,ServletException,IOException {

        Properties p = new Properties();
        // The resource is resolved through the servlet context, so the path is relative to the web
        // application.
        InputStream is = servlet.getServletConfig().
               getServletContext().getResourceAsStream(typeMappingsResource);
        try {
            p.load(is);
        } finally {
            is.close();
        }

        importTypeMappings(p,loader);
    }
    
    public void importTypeMappings(Properties props) 
        throws TypeMappingException {
        importTypeMappings(props,Thread.currentThread().getContextClassLoader());
    }

    public void importTypeMappings(Properties props,ClassLoader loader) 
        throws TypeMappingException {
        // Only property values are read and the keys are ignored; the order follows the Hashtable
        // and is not defined. A TypeMappingException passes through unchanged. Any other failure,
        // such as a missing token, an unknown class or a failed instantiation, is printed and
        // rethrown as a TypeMappingException carrying only its message.
        for(Iterator i = props.values().iterator(); i.hasNext();) {
            try {
                String line = (String)i.next();
                importMapping(line,loader);
            }
            catch(TypeMappingException te) {
                throw te;
            }
            catch(Throwable t) {
                t.printStackTrace();
                throw new TypeMappingException(t.getMessage());
            }
        }
    }

    private void importMapping(String line, ClassLoader loader) throws Throwable {

        // Each line holds six space-separated tokens: Java class, serializer class, deserializer
        // class, namespace URI, local part and location URL. With five tokens the sixth nextToken
        // throws NoSuchElementException, and tokens past the sixth are ignored.
        StringTokenizer st = new StringTokenizer(line," ");

        String javaType = st.nextToken();
        String serializer = st.nextToken();
        String deserializer = st.nextToken();
        String namespaceURI = st.nextToken();
        String localPart = st.nextToken();
        String locationURL = st.nextToken();

        Class javaTypeClass = null;
        try {
            // Tries the given loader first and initializes the class, then falls back to
            // Class.forName with this class's own loader.
            javaTypeClass = Class.forName(javaType,true,loader);
        }
        catch(ClassNotFoundException cnfe) {
            javaTypeClass = Class.forName(javaType);
        }

        Class serializerClass = null;
        try {
            serializerClass = Class.forName(serializer,true,loader);
        }
        catch(ClassNotFoundException cnfe) {
            serializerClass = Class.forName(serializer);
        }
        
        // newInstance needs an accessible no-argument constructor. The result is used directly
        // when it is an encoding Serializer, or wrapped in a SerializerDelegate when it is a
        // mapping Serializer.
        Object serializerObject = serializerClass.newInstance();
        Serializer s = null;

        if(serializerObject instanceof com.syrorio.jbroker.web.encoding.Serializer) {
            s = (Serializer)serializerObject;
        }
        else if(serializerObject instanceof com.syrorio.jbroker.web.mapping.Serializer) {
            s = new SerializerDelegate((com.syrorio.jbroker.web.mapping.Serializer)serializerObject);
        }
        
        Class deserializerClass = null;
        try {
            deserializerClass = Class.forName(deserializer,true,loader);
        }
        catch(ClassNotFoundException cnfe) {
            deserializerClass = Class.forName(deserializer);
        }

        // Handled in the same way as the serializer: an encoding Deserializer is used directly,
        // while a mapping Deserializer is wrapped in a DeserializerDelegate.
        Object deserializerObject = deserializerClass.newInstance();
        Deserializer d = null;
        if(deserializerObject instanceof com.syrorio.jbroker.web.encoding.Deserializer) {
            d = (Deserializer)deserializerObject;
        }
        else if(deserializerObject instanceof com.syrorio.jbroker.web.mapping.Deserializer) {
            d = new DeserializerDelegate((com.syrorio.jbroker.web.mapping.Deserializer)deserializerObject);
        }

        QName qName = new QName(namespaceURI,localPart);

        SerializerFactory sf = new DefaultSerializerFactory(s);
        DeserializerFactory df = new DefaultDeserializerFactory(d);
        
        // Imported mappings always land in the default mapping, whatever their namespace URI,
        // unlike put.
        _defaultTM.register(javaTypeClass,qName,sf,df);
        
        // register replaced any earlier TypeMap for this class and QName, so the location is set
        // on the new one, found through the class-name-plus-QName key.
        _defaultTM.get(javaTypeClass,qName).getXMLType().setLocationURLStr(locationURL);
    }

    /**
     * Lists only the keyed mappings as one {key,mapping} pair per line; the default mapping is not
     * included.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();

        for(Iterator iter = _enctmMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            buf.append("{");
            buf.append(entry.getKey());
            buf.append(",");
            buf.append(entry.getValue());
            buf.append("}\n");
        }
        return buf.toString();
    }
}
