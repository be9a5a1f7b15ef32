/*
 * Builds a SOAP request as text on top of the output stream base class, then hands the finished
 * text to a response or server-side request reader. The package constructor writes the envelope
 * header, the Body start and, for RPC calls, the method element, so anything written afterwards
 * lands inside that element. writeFooter closes those elements, appends MIME parts and flushes,
 * and a flag turns later calls into no-ops. createInputStreamReader and both createInputStream
 * methods call writeFooter before reading. Envelope header strings and namespace-to-prefix maps
 * are cached in static maps keyed by URI, changed only under the class lock and shared by all
 * instances.
 */
package com.syrorio.jbroker.web.soap;

import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.core.OutputStreamImpl;
import com.syrorio.jbroker.web.portable.ClientRequest;
import com.syrorio.jbroker.web.portable.ClientResponse;
import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.RequestProperty;
import com.syrorio.jbroker.web.spi.EncodingStyle;
import com.syrorio.jbroker.web.spi.OutputStreamContext;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

class ClientRequestImpl extends OutputStreamImpl implements ClientRequest, Constants
{
  /**
   * Null marks a request with no method wrapper: _method and _methodURI are then null, and neither
   * writeHeader nor writeFooter writes a method element.
   */
  protected final QName _qname;
  // The method name
  protected final String _method;
  // The soap action
  protected final String _action;
  // The method's namespace
  protected final String _methodURI;
  // Whether a response is expected from the server
  protected final boolean _twoWay; 
  // The prefix used for the method's namespace
  protected String _mPrefix;
  // to prevent repeat calls
  protected boolean _footerWritten;
  /**
   * Handed on unchanged to the readers built by createResponse and createInputStream.
   */
  protected String _charset;

  private static final boolean _debug = false;

  /**
   * The leading space and opening quote are part of the constant; writeHeader appends the URI, and
   * the closing quote comes from the following "' xmlns='".
   */
  protected static final String _ES_DECL = " SOAP-ENV:encodingStyle='";
  /**
   * createHdr joins these fragments with the URIs between them; each fragment closes the previous
   * attribute's quote and opens the next, so a URI containing a single quote would break the
   * attribute.
   */
  private static final String _header1 = "<SOAP-ENV:Envelope" +
    " xmlns:SOAP-ENV='"
    ;
  private static final String _XSI_DECL = "' xmlns:xsi='";
  private static final String _SOAP_ENC_DECL = "' xmlns:SOAP-ENC='";

  private static final String _header3 = "'><SOAP-ENV:Body>"; 
  private static final String _footer = "</SOAP-ENV:Body></SOAP-ENV:Envelope>";

  /**
   * Wraps a caller-supplied buffer and writes no header; the request has no method, action or
   * namespace and reports itself as two-way.
   */
  protected ClientRequestImpl(
    byte [] buffer, String charset)throws IOException
  {
    super(buffer, charset);
    this._charset = charset;
    _qname = null;
    _method = null;
    _action = null;
    _methodURI = null;
    _twoWay = true;
  }

  /* package */
  ClientRequestImpl(
    QName qname, 
    boolean twoWay, 
    EncodingStyle encodingStyle,
    String schemaURI, 
    boolean isDocument, 
    String action,
    Properties props, 
    String soapURI, 
    String charset)
  {
    // The prefix map comes from getBuiltInURIs, so requests on the same schema URI share one
    // cached map.
    super(1024, getBuiltInURIs(schemaURI), isDocument, props, charset);

    this._charset = charset;
    this._qname = qname;
    this._action = action;
    this._twoWay = twoWay;

    // Parse out the qname. if _qname is null then this is really a
    // doc style request.
    this._method    = (_qname != null) ? qname.getLocalPart() : null;
    this._methodURI = (_qname != null) ? qname.getNamespaceURI() : null;
    // Both must be set before writeHeader, which passes them to getHeader to choose the cached
    // envelope string.
    this._schemaURI = schemaURI;
    this._soapURI = soapURI;
    // Must come before writeHeader, which reads _encodingStyle.getURI() for both the envelope and
    // the method element.
    setEncodingStyle(encodingStyle);

    // write the header.
    writeHeader();

    //If its a SOAP 1.1 req come with a SOAP Action in the header
    if (isSOAP11(this._soapURI))
      _getProperties().put("soapaction", _action);
  }

  @Override
  public boolean responseExpected() {
    return _twoWay;
  }

  @Override 
  public ClientResponse createResponse(Reader reader)throws IOException
  {
    return createResponse(reader, null);
  }

  public ClientResponse createResponse(Reader reader, Map props)
    throws IOException
  {
    // The response is built with this request's encoding style, type mapping registry, document
    // flag and charset.
    return new ClientResponseImpl
      (reader, _encodingStyle, getTypeMappingRegistry(),
       _isDocument, props, _charset);
  }

  /**
   * A null array and null entries are skipped; a key already present is overwritten, so the last
   * entry with a given key wins.
   */
  public void setProperties(RequestProperty [] props)
  {
    if (props == null) return;
    RequestProperty p;
    for (int i = 0; i < props.length; i++) {
      if ((p = props[i]) == null) continue;
      _props.put(p.getKey(), p.getValue());
    }
  }

  /**
   * Copies every entry with no type check, so non-String keys or values are kept here even though
   * getProperties later leaves them out.
   */
  public void _setProperties(Map props)
  {
    if (props == null) return;
    Iterator it = props.entrySet().iterator();
    Map.Entry entry;
    while (it.hasNext()) {
      entry = (Map.Entry)it.next();
      _props.put(entry.getKey(), entry.getValue());
    }
  }

  public RequestProperty [] getProperties()
  {
    // Returns null rather than an empty array when there are no properties.
    if (_props == null || _props.isEmpty()) return null;
    Iterator it = _props.entrySet().iterator();
    ArrayList ret = new ArrayList(_props.size());
    java.util.Map.Entry entry;
    Object key, value;
    while (it.hasNext()) {
      entry = (java.util.Map.Entry)it.next();
      key = entry.getKey();
      value = entry.getValue();
      // The array can be shorter than the map: a soapaction entry stored with a null action is
      // dropped, because null is not an instance of String.
      if (!(key instanceof String) || !(value instanceof String)) continue;
      ret.add(new RequestProperty((String)key, (String)value));
    }
    return (RequestProperty [])
      ret.toArray(new RequestProperty[ret.size()]);
  }

  /**
   * Returns the live map, not a copy, so changes made by the caller affect this request.
   */
  public Map _getProperties()
  {
    return _props;
  }

  public boolean isDocument(){
      return _isDocument;
  }

  private void writeHeader()
  {
    try {
      //write the envelope
      _writer.write(getHeader(_schemaURI, _soapURI, _encodingStyle.getURI()));

      OutputStreamContext ctx = getContext();

      //to prevent un-wrpd elements in soap body from taking any nmsp
      ctx.setNamespace(null, null);

      // Document style writes nothing more, so body elements follow the Body start directly, and
      // writeFooter likewise skips the method close tag.
      if (_isDocument) return;
      
      if (_qname != null) {
	
	// Write out the method element. create the method namespace prefix
	_mPrefix = ctx.createPrefix(_methodURI);

	// create the method element     
	StringBuffer buf = new StringBuffer(100);
	// For method getQuote in namespace urn:q, encoding URI E and prefix p this builds <p:getQuote
	// SOAP-ENV:encodingStyle='E' xmlns='' xmlns:p='urn:q'>.
	buf.append('<');
	buf.append(_mPrefix);
	buf.append(':');
	buf.append(_method);
	buf.append(_ES_DECL);
	buf.append(_encodingStyle.getURI());
	buf.append("' xmlns='");
	//to prevent the method from being in a  namespace. empty nmsp URI
	buf.append("'");
	buf.append(" xmlns:");
	buf.append(_mPrefix);
	buf.append("='");
	buf.append(_methodURI);
	buf.append("'>");
	_writer.write(new String(buf));
      }
  } catch (IOException ex) {
    // The IOException is rethrown unchecked because the constructor that calls this declares no
    // checked exceptions.
    throw new ServiceException(ex);
  }
}

public Reader createInputStreamReader()
  throws IOException
{
  // Closing the envelope first means the reader sees a complete document.
  writeFooter();
  return super.createInputStreamReader();
}

  /* package */ void writeFooter() {
    if (!_footerWritten) {
      // Set before writing, so a failure part-way through does not lead to a second footer on a
      // later call.
      _footerWritten = true;
      try {
        if (!_isDocument) {
          
          if (_qname != null){
            // Reuses the _mPrefix created in writeHeader, so the close tag matches the open tag.
            _writer.write("</" + _mPrefix + ":" + _method + ">");
          }
           // We dont do <method> container for doc normally
        }

          _writer.write(_footer);
          // Write out the mime parts
          writeMIMEParts();

          // Pushes everything written through _writer before a reader is created over it.
          _writer.flush();
        } catch (IOException ex) {
            throw new ServiceException(ex);
        }
    }
  }

  public InputStream createInputStream() throws IOException
  {
    writeFooter();
    return createInputStream(getReader(), null);
  }

  public InputStream createInputStream(Reader reader, Map props)
    throws IOException
  {
    writeFooter();

    // The server-side request is keyed by a QName built from the method namespace and the SOAP
    // action, not the method name, and shares this request's type mapping registry and schema URI.
    ServerRequestImpl sri = new ServerRequestImpl(reader, _encodingStyle, 
        getTypeMappingRegistry() ,_isDocument, new com.syrorio.jbroker.web.QName(_methodURI, _action), props, null, this._charset); 
    
    sri.setTypeMappingRegistry(getTypeMappingRegistry());
    sri.setSchemaURI(_schemaURI);
    return sri;
  }

  public String getMethod()
  {
    return _method;
  }

  // caches the headers; synchronized, as requests are built on many threads at once
  private static final synchronized String getHeader(String schemaURI, String soapURI,  String encodingURI){
      // Three-level lookup from schema URI to SOAP URI to encoding URI; missing levels are created
      // on the way, so the first call for a given triple builds the header once and later calls
      // return the same string.
      Map soapHeaders = (Map)_headers.get(schemaURI);
      if(soapHeaders==null){
          soapHeaders = new HashMap();
          _headers.put(schemaURI,soapHeaders);
      }
      Map encHeaders = (Map) soapHeaders.get(soapURI);
      if(encHeaders==null){
          encHeaders = new HashMap();
          soapHeaders.put(soapURI,encHeaders);
      }
      String hdr = (String)encHeaders.get(encodingURI);

      if (hdr == null) {
	hdr = createHdr(schemaURI, schemaURI + "-instance", soapURI, encodingURI);
	encHeaders.put(encodingURI, hdr);
      }
    return hdr;
  }

  private static final String createHdr(String xsdURI, String xsiURI,
                                        String soapURI, String encodingURI)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(_header1);
    //SOAP version
    sb.append(soapURI);
    //xsd uri
    sb.append("' xmlns:xsd='");
    sb.append(xsdURI);
    //xsi uri
    sb.append(_XSI_DECL);
    sb.append(xsiURI);

    // A null encoding URI leaves out the SOAP-ENC declaration entirely.
    if (encodingURI != null) {
      // The SOAP Encoding Namespace Declaration
      sb.append(_SOAP_ENC_DECL);
      sb.append(encodingURI);
    }

    sb.append(_header3);
    return new String(sb);
  }

  /**
   * Nested maps changed only inside the synchronized getHeader.
   */
  private final static HashMap _headers = new HashMap();
  private final static String _hdr99 = 
    createHdr(XSD_URI_1999, XSI_URI_1999, SOAP11_ENV_URI, SOAP11_ENC_URI);
  private final static String _hdr00 = 
    createHdr(XSD_URI_2000, XSI_URI_2000, SOAP11_ENV_URI, SOAP11_ENC_URI);
  private final static String _hdr01 = 
    createHdr(XSD_URI_2001, XSI_URI_2001, SOAP11_ENV_URI, SOAP11_ENC_URI);
 
  // caches the namespace-to-prefix maps for each schema URI; the
  // built-in schema URIs are interned and compared by identity.
  // Synchronized like getHeader; a cached map is only read afterwards.

  private static final synchronized HashMap getBuiltInURIs(String schemaURI) {
    // A string that is equal but not identical misses these checks and still works: it falls
    // through to _uriMaps, which builds an equal map once for that value.
    if (schemaURI == XSD_URI_1999) return _uris99;
    else if (schemaURI == XSD_URI_2000) return _uris00;
    else if (schemaURI == XSD_URI_2001) return _uris01;
    HashMap m = (HashMap)_uriMaps.get(schemaURI);
    if (m == null) {
      m = createMap(schemaURI, schemaURI + "-instance");
      _uriMaps.put(schemaURI, m);
    }
    return m;
  }

  private static final HashMap createMap(String xsdURI, String xsiURI)
  {
    // Each namespace URI maps to its fixed prefix; the SOAP 1.1 envelope and encoding entries are
    // included whatever SOAP version the request uses.
    HashMap uris = new HashMap(7);
    uris.put(xsdURI, XSD_PREFIX);
    uris.put(xsiURI, XSI_PREFIX);
    uris.put(SOAP11_ENV_URI, SOAP_ENV_PREFIX);
    uris.put(SOAP11_ENC_URI, SOAP_ENC_PREFIX);
    return uris;
  }

  private final static HashMap _uriMaps = new HashMap();
  private final static HashMap _uris99 =
    createMap(XSD_URI_1999, XSI_URI_1999);
  private final static HashMap _uris00 = 
    createMap(XSD_URI_2000, XSI_URI_2000);
  private final static HashMap _uris01 = 
    createMap(XSD_URI_2001, XSI_URI_2001);
    

    /**
     * Calls equalsIgnoreCase on uri, so a null uri throws NullPointerException; the constructor
     * therefore needs a non-null soapURI.
     */
    protected static boolean isSOAP11(String uri){
      return uri.equalsIgnoreCase(SOAP11_ENV_URI);
    }

    /**
     * Case-insensitive match against the SOAP 1.2 envelope namespace.
     */
    protected static boolean isSOAP12(String uri){
      return uri.equalsIgnoreCase(SOAP12_ENV_URI);
    }
}
