/*
 * Pull interface over one message: each read call takes the next element as a typed value, and
 * peek lets a caller loop over children without consuming them, as BeanMarshaler does until peek
 * returns null. Every primitive reader has an unnamed and a named form, and the readObject forms
 * add, in order, a class, an element name, its namespace, and a type namespace and name.
 */
package com.syrorio.jbroker.web.portable;

import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.encoding.TypeMappingRegistry;
import com.syrorio.jbroker.web.mapping.TypeMapper;
import com.syrorio.jbroker.web.spi.EncodingStyle;
import com.syrorio.jbroker.web.spi.InputStreamContext;

import java.io.IOException;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Reads typed values from a message. readObject takes (type, namespace, local name) and, in its
 * longest form, the type's namespace and local name as well.
 */
public interface InputStream {

    byte readByte() throws IOException;

    byte readByte(String name) throws IOException;

    char readChar() throws IOException;

    char readChar(String name) throws IOException;

    boolean readBoolean() throws IOException;

    boolean readBoolean(String name) throws IOException;

    int readInt() throws IOException;

    int readInt(String name) throws IOException;

    short readShort() throws IOException;

    short readShort(String name) throws IOException;

    long readLong() throws IOException;

    long readLong(String name) throws IOException;

    float readFloat() throws IOException;

    float readFloat(String name) throws IOException;

    double readDouble() throws IOException;

    double readDouble(String name) throws IOException;

    Object readObject() throws IOException;

    Object readObject(Class type) throws IOException;

    Object readObject(Class type, String name) throws IOException;

    Object readObject(Class type, String ns, String name) throws IOException;

    /**
     * The type namespace and name form a declared XML type; SOAPEncodingStyle's matching
     * readObject uses it only when the element carries no xsi:type of its own.
     */
    Object readObject(Class type, String ns, String name, String typeNS, String typeName)
        throws IOException;

    QName getQName();

    /**
     * The name of the next start tag, or null when an end tag comes next.
     */
    QName peek() throws IOException;

    String readContent() throws IOException;

    /**
     * SOAPEncodingStyle.readAttachmentArray calls this once per child, with a null namespace, the
     * name "item" and the array's component class.
     */
    Object readAttachment(String ns, String name, Class type) throws IOException;

    String setEncodingStyleURI(String uri);

    String getEncodingStyleURI();

    /**
     * Mappings come either from the older API's TypeMapper or from a registry of TypeMaps.
     */
    void setTypeMapper(TypeMapper mapper);

    void setTypeMappingRegistry(TypeMappingRegistry registry);

    Attributes getAttributes() throws IOException;

    void setMixedContent(boolean enable) throws IOException;

    EncodingStyle setEncodingStyle(EncodingStyle encoding);

    InputStreamContext getInputStreamContext();

    boolean isDocument();

    Map getMIMEParts();
}
