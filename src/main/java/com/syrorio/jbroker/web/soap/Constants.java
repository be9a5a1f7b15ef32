/*
 * Collects the prefixes, namespace URIs, element names, fault codes and xsi:type attribute
 * snippets shared by the SOAP request and response code, on top of the mapping constants interface
 * it extends. ClientRequestImpl implements it, so it can use these names unqualified when it
 * writes envelopes and builds prefix maps. ClientResponseImpl reads FAULT, DETAIL and the Server
 * fault codes when it turns a fault into an exception. Derived values are concatenations of
 * earlier ones, so changing a prefix or schema URI changes every string built from it.
 */
package com.syrorio.jbroker.web.soap;

public interface Constants extends com.syrorio.jbroker.web.core.mapping.Constants
{
  /**
   * These prefixes are written into the envelope header and into the maps from createMap;
   * XSD_BOOLEAN and the XSI_TYPE strings below hard-wire the same xsd and xsi prefixes.
   */
  public static final String XSD_PREFIX = "xsd";
  public static final String XSI_PREFIX = "xsi";
  public static final String SOAP_ENV_PREFIX = "SOAP-ENV";
  public static final String SOAP_ENC_PREFIX = "SOAP-ENC";

  public static final String SOAP = "SOAP";
  public static final String LITERAL = "LITERAL";

  /**
   * Interned so that getBuiltInURIs can compare these with ==. A caller must pass these instances,
   * or interned equal strings, to hit the prebuilt maps.
   */
  public static final String XSD_URI_1999 = 
    "http://www.w3.org/1999/XMLSchema".intern();
  public static final String XSD_URI_2000 = 
    "http://www.w3.org/2000/10/XMLSchema".intern();
  public static final String XSD_URI_2001 = 
    "http://www.w3.org/2001/XMLSchema".intern();

  /**
   * Each xsi URI is its xsd URI plus -instance, the same rule ClientRequestImpl applies to schema
   * URIs that have no constant.
   */
  public static final String XSI_URI_1999 = XSD_URI_1999 + "-instance";
  public static final String XSI_URI_2000 = XSD_URI_2000 + "-instance";
  public static final String XSI_URI_2001 = XSD_URI_2001 + "-instance";

  /**
   * SOAP_ENV_URI and SOAP11_ENV_URI hold equal text, and isSOAP11 compares by content, so either
   * one passes.
   */
  public static final String SOAP_ENV_URI = 
    "http://schemas.xmlsoap.org/soap/envelope/";

  public static final String SOAP11_ENV_URI =
      "http://schemas.xmlsoap.org/soap/envelope/";

  public static final String SOAP12_ENV_URI = 
      "http://www.w3.org/2002/06/soap-envelope";

  /**
   * Same text as SOAP11_ENC_URI, so either names the SOAP 1.1 encoding namespace.
   */
  public static final String SOAP_ENC_URI = 
    "http://schemas.xmlsoap.org/soap/encoding/";
  
  public static final String SOAP11_ENC_URI = 
      "http://schemas.xmlsoap.org/soap/encoding/";

    public static final String SOAP12_ENC_URI = 
        "http://www.w3.org/2002/06/soap-encoding";

  public static final String LITERAL_ENC_URI = 
    "http://xml.apache.org/xml-soap/literalxml";

  /**
   * The defaults point at the 2001 schema; because XSD_URI is the same interned instance,
   * getBuiltInURIs returns the prebuilt 2001 map for it.
   */
  public static final String XSD_URI = XSD_URI_2001;
  public static final String XSI_URI = XSI_URI_2001;

  public static final String BODY = "Body";

  /**
   * Compared ignoring case with an element's local name when a response is checked for a fault or
   * its detail.
   */
  public static final String FAULT = "Fault";
  public static final String DETAIL = "detail";
  
  public static final String HEADER = "Header";
  public static final String ENVELOPE = "Envelope";


  public static final String FAULT_CODE = "faultcode";
  public static final String FAULT_ACTOR = "faultactor";
  public static final String FAULT_STRING = "faultstring";
  public static final String CLIENT = "Client";
  public static final String SERVER = "Server";
  public static final String MUST_UNDERSTAND = "MustUnderstand";
  public static final String VERSION_MISMATCH = "VersionMismatch";
  public static final String MUST_UNDERSTAND_ATTR = "mustUnderstand";

  /**
   * Compared with the fault code after everything up to its first colon is removed, so a code of
   * SOAP-ENV:Server.Exception matches SERVER_EXCEPTION.
   */
  public static final String SERVER_ERROR = "Server.Error";
  public static final String SERVER_EXCEPTION = "Server.Exception";
  public static final String SERVER_RUNTIME = "Server.RuntimeException";

  public static final String RECEIVER = "Receiver";
  public static final String RECEIVER_ERROR = "Server:Error";
  public static final String RECEIVER_EXCEPTION = "Server:Exception";
  public static final String RECEIVER_RUNTIME = "Server:RuntimeException";


  public static final String XSI_TYPE = "type";
  public static final String XSI_NULL = "null";
  public static final String XMLNS = "xmlns";
  public static final String ARRAY = "Array";
  public static final String ENCODING_STYLE = "encodingStyle";
  public static final String SOAP_ARRAYTYPE = "arrayType";

  public static final String XSD_BOOLEAN = XSD_PREFIX + ":boolean";
  public static final String XSD_BYTE = XSD_PREFIX + ":byte";
  public static final String XSD_DOUBLE = XSD_PREFIX + ":double";
  public static final String XSD_FLOAT = XSD_PREFIX + ":float";
  public static final String XSD_INT = XSD_PREFIX + ":int";
  public static final String XSD_LONG = XSD_PREFIX + ":long";
  public static final String XSD_SHORT = XSD_PREFIX + ":short";
  public static final String XSD_STRING = XSD_PREFIX + ":string";
  public static final String XSD_BYTEARR = XSD_PREFIX + ":base64";
  public static final String XSD_ELEMENT = XSD_PREFIX + ":element";

  /**
   * Each expands to an attribute ready to append, with a leading space; for example XSI_TYPE_INT
   * is " xsi:type='xsd:int'".
   */
  public static 
  final String XSI_TYPE_BOOLEAN = " " + XSI_PREFIX + ":" + XSI_TYPE + "='" +
    XSD_BOOLEAN + "'";
  public static
  final String XSI_TYPE_BYTE = " " + XSI_PREFIX + ":" + XSI_TYPE + "='" +
    XSD_BYTE + "'";
  public static 
  final String XSI_TYPE_DOUBLE = " " + XSI_PREFIX + ":" + XSI_TYPE + "='" +
    XSD_DOUBLE + "'";
  public static 
  final String XSI_TYPE_FLOAT = " " + XSI_PREFIX + ":" + XSI_TYPE + "='" +
    XSD_FLOAT + "'";
  public static 
  final String XSI_TYPE_INT = " " + XSI_PREFIX + ":" + XSI_TYPE + "='" +
    XSD_INT + "'";
  public static 
  final String XSI_TYPE_LONG = " " + XSI_PREFIX + ":" + XSI_TYPE + "='" +
    XSD_LONG + "'";
  public static 
  final String XSI_TYPE_SHORT = " " + XSI_PREFIX + ":" + XSI_TYPE + "='" +
    XSD_SHORT + "'";
  public static 
  final String XSI_TYPE_STRING = " " + XSI_PREFIX + ":" + XSI_TYPE + "='" +
    XSD_STRING + "'";
  public static 
  final String XSI_TYPE_BYTEARR = " " + XSI_PREFIX + ":" + XSI_TYPE + "='" +
    XSD_BYTEARR + "'";
}
