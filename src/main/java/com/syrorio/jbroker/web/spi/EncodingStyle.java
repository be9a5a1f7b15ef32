package com.syrorio.jbroker.web.spi;

import com.syrorio.jbroker.web.encoding.DefaultTypeMappingRegistry;

import java.io.IOException;

/**
 * Reads and writes values as elements. A value's element (start tag with its attributes, and end
 * tag) is handled here; its content by the serializer or deserializer of its type mapping.
 * Element names are (namespace, local name); they are written but not checked when read.
 */
public interface EncodingStyle
{
    /**
     * The encodingStyle URI, null when there is none.
     */
    String getURI();

    /**
     * The built-in mappings, consulted after the stream's own registry.
     */
    DefaultTypeMappingRegistry getDefaultTypeMappingRegistry();

    /**
     * Each primitive read has a form without and one with the element's local name; the name is
     * not checked.
     */
    byte readByte(InputStreamContext ctx) throws IOException;

    byte readByte(InputStreamContext ctx, String name) throws IOException;

    boolean readBoolean(InputStreamContext ctx) throws IOException;

    boolean readBoolean(InputStreamContext ctx, String name) throws IOException;

    int readInt(InputStreamContext ctx) throws IOException;

    int readInt(InputStreamContext ctx, String name) throws IOException;

    short readShort(InputStreamContext ctx) throws IOException;

    short readShort(InputStreamContext ctx, String name) throws IOException;

    long readLong(InputStreamContext ctx) throws IOException;

    long readLong(InputStreamContext ctx, String name) throws IOException;

    float readFloat(InputStreamContext ctx) throws IOException;

    float readFloat(InputStreamContext ctx, String name) throws IOException;

    double readDouble(InputStreamContext ctx) throws IOException;

    double readDouble(InputStreamContext ctx, String name) throws IOException;

    /**
     * Reads the next element as javaType (null: as its xsi:type says). No element left before
     * the enclosing end tag gives EOFException.
     */
    Object readObject(InputStreamContext ctx, Class javaType) throws IOException;

    /**
     * As the two-argument form, with the element's local name, which is not checked.
     */
    Object readObject(InputStreamContext ctx, Class javaType, String name) throws IOException;

    /**
     * ns and name are the element's full name; neither is checked on reading.
     */
    Object readObject(InputStreamContext ctx, Class javaType, String ns, String name)
        throws IOException;

    /**
     * typeNS/typeName name the XML type to use when the element carries no xsi:type.
     */
    Object readObject(InputStreamContext ctx, Class javaType, String ns, String name,
                      String typeNS, String typeName) throws IOException;

    /**
     * Reads an element whose children each reference one MIME part.
     */
    Object readAttachmentArray(InputStreamContext ctx, Class arrayType, String ns, String name)
        throws IOException;

    /**
     * Whether a start tag is a nil value; false for null.
     */
    boolean isNil(XMLScrap scrap);

    /**
     * Writes value as element {ns}name (ns null: the context's namespace); typeNS/typeName, when
     * not null, choose its XML type.
     */
    void writeObject(OutputStreamContext ctx, Object value, String ns, String name,
                     String typeNS, String typeName) throws IOException;
}
