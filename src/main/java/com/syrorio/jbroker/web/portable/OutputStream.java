/*
 * Declares a message serializer. It has writers for each Java primitive and for objects, most with
 * an overload that adds an element name, and the object writers also accept a namespace, type
 * namespace and type name. Written content can be measured with size, copied out with toByteArray
 * or writeTo, or read through the InputStream and Reader factories. Attachments are written with
 * an explicit content type, and the encoding style URI can be changed.
 */
package com.syrorio.jbroker.web.portable;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

/**
 * Shares its simple name with java.io.OutputStream, so code in this package must name the JDK type
 * in full, as writeTo does.
 */
public abstract interface OutputStream
{
  public abstract void writeContent(String content)
    throws IOException;

  public abstract void writeByte(byte value)
    throws IOException;

  public abstract void writeByte(byte value, String name)
    throws IOException;

  public abstract void writeChar(char value)
    throws IOException;

  public abstract void writeChar(char value, String name)
    throws IOException;

  public abstract void writeBoolean(boolean value)
    throws IOException;

  public abstract void writeBoolean(boolean value, String name)
    throws IOException;

  public abstract void writeInt(int value)
    throws IOException;

  public abstract void writeInt(int value, String name)
    throws IOException;

  public abstract void writeShort(short value)
    throws IOException;

  public abstract void writeShort(short value, String name)
    throws IOException;

  public abstract void writeLong(long value)
    throws IOException;

  public abstract void writeLong(long value, String name)
    throws IOException;

  public abstract void writeFloat(float value)
    throws IOException;

  public abstract void writeFloat(float value, String name)
    throws IOException;

  public abstract void writeDouble(double value)
    throws IOException;

  public abstract void writeDouble(double value, String name)
    throws IOException;

  public abstract void writeObject(Object value)
    throws IOException;

  /**
   * The target is the JDK stream, not this interface.
   */
  public abstract void writeTo(java.io.OutputStream out)
    throws IOException;

  public abstract byte[] toByteArray()
    throws IOException;

  public abstract void writeObject(Object value, String name)
    throws IOException;

  public abstract void writeObject(Object value, String ns, String name, String typeNS)
    throws IOException;

  public abstract void writeObject(Object value, String ns, String name, String typeNS, String typeName)
    throws IOException;

  public abstract void writeObject(Object value, String ns, String name)
    throws IOException;

  public abstract String setEncodingStyleURI(String uri);

  public abstract String getEncodingStyleURI();

  public abstract String getSchemaURI();

  public abstract int size()
    throws IOException;

  public abstract boolean isDocument();

  /**
   * Returns this package's own InputStream type, which needs no import here.
   */
  public abstract InputStream createInputStream()
    throws IOException;

  public abstract InputStream createInputStream(Reader reader, Map mimeParts)
    throws IOException;

  public abstract Reader createInputStreamReader()
    throws IOException;

  public abstract void writeAttachment(Object value, String ns, String name, String contentType)
    throws IOException;

  public abstract Map _getProperties();
}
