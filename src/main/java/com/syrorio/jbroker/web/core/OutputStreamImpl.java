package com.syrorio.jbroker.web.core;

import com.syrorio.jbroker.saaj.handlers.DataContentHandlerFactoryImpl;
import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.encoding.DefaultTypeMappingRegistry;
import com.syrorio.jbroker.web.encoding.TypeMappingRegistry;
import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.portable.OutputStream;
import com.syrorio.jbroker.web.spi.EncodingStyle;
import com.syrorio.jbroker.web.spi.OutputStreamContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * A message written into a byte buffer in the stream's charset. Values are written as elements
 * by the current EncodingStyle; attachments are kept aside and, by writeMIMEParts, turn the
 * message into a multipart/related body with the envelope as its root part.
 */
public class OutputStreamImpl implements OutputStream {
    /**
     * Wraps a complete message; what is written afterwards is appended to it.
     */
    public OutputStreamImpl(byte[] buffer, String charset) throws IOException {
	// Sized to the given message; no MIME headers, not document style.
	this(buffer.length, null, false, null, charset);
	// The writer holds nothing yet, so these bytes come before anything written later.
	_bytes.write(buffer);
    }

    /**
     * nsURIToPrefix holds the namespaces the envelope declares (it is shared, and copied before
     * use); props are the MIME headers of the envelope part, also kept as properties.
     */
    public OutputStreamImpl(int initialSize, HashMap nsURIToPrefix, boolean isDocument,
			    Properties props, String charset) {
	_charsetName = (charset == null) ? "utf-8" : charset;
	_bytes = new ByteArrayOutputStream(initialSize);
	try {
	    _writer = new OutputStreamWriter(_bytes, _charsetName);
	} catch(UnsupportedEncodingException e) {
	    // An unknown charset fails here rather than at the first write.
	    throw new ServiceException(e);
	}
	_uris = nsURIToPrefix;
	_isDocument = isDocument;
	_mimeHeaders = props;
	// The headers are copied into the properties; _mimeHeaders still refers to the caller's
	// object.
	if(props != null) _props.putAll(props);
    }

    public void writeContent(String content) throws IOException {
	// Escaped, unlike text written through getWriter.
	_writer.write(escape(content));
    }

    public void writeByte(byte value) throws IOException {
	// Primitives are boxed and written like any object, so the encoding style decides their form.
	writeObject(new Byte(value));
    }

    public void writeByte(byte value, String name) throws IOException {
	writeObject(new Byte(value), name);
    }

    /**
     * A char travels as a one-character string.
     */
    public void writeChar(char value) throws IOException {
	writeObject(String.valueOf(value));
    }

    public void writeChar(char value, String name) throws IOException {
	writeObject(String.valueOf(value), name);
    }

    public void writeBoolean(boolean value) throws IOException {
	writeObject(Boolean.valueOf(value));
    }

    public void writeBoolean(boolean value, String name) throws IOException {
	writeObject(Boolean.valueOf(value), name);
    }

    public void writeInt(int value) throws IOException {
	writeObject(new Integer(value));
    }

    public void writeInt(int value, String name) throws IOException {
	writeObject(new Integer(value), name);
    }

    public void writeShort(short value) throws IOException {
	writeObject(new Short(value));
    }

    public void writeShort(short value, String name) throws IOException {
	writeObject(new Short(value), name);
    }

    public void writeLong(long value) throws IOException {
	writeObject(new Long(value));
    }

    public void writeLong(long value, String name) throws IOException {
	writeObject(new Long(value), name);
    }

    public void writeFloat(float value) throws IOException {
	writeObject(new Float(value));
    }

    public void writeFloat(float value, String name) throws IOException {
	writeObject(new Float(value), name);
    }

    public void writeDouble(double value) throws IOException {
	writeObject(new Double(value));
    }

    public void writeDouble(double value, String name) throws IOException {
	writeObject(new Double(value), name);
    }

    /**
     * Without a name the element is called "item".
     */
    public void writeObject(Object value) throws IOException {
	writeObject(value, null, null, null, null);
    }

    /**
     * The element goes into the context's namespace (see OutputStreamContext.setNamespace).
     */
    public void writeObject(Object value, String name) throws IOException {
	writeObject(value, null, name, null, null);
    }

    public void writeObject(Object value, String ns, String name) throws IOException {
	writeObject(value, ns, name, null, null);
    }

    public void writeObject(Object value, String ns, String name, String typeNS)
	throws IOException {
	writeObject(value, ns, name, typeNS, null);
    }

    public void writeObject(Object value, String ns, String name, String typeNS, String typeName)
	throws IOException {
	// An encoding style must be set first, through setEncodingStyle or setEncodingStyleURI; it
	// starts null.
	_encodingStyle.writeObject(getContext(), value, ns, name, typeNS, typeName);
    }

    /**
     * Writes an element {ns}name referring by href="cid:..." to a MIME part holding value; an
     * array other than byte[] gives one part and one "item" child per element. A DataHandler,
     * byte[], String, Source, DOM node or java.io.InputStream is the part's content as it is;
     * another object is written as an XML document (when contentType is null or text/xml) or
     * through a DataHandler.
     */
    public void writeAttachment(Object value, String ns, String name, String contentType)
	throws IOException {
	OutputStreamContext ctx = getContext();
	StringBuffer decls = new StringBuffer();
	// decls gathers the xmlns declarations the prefixes need; they go onto this element's start
	// tag.
	String p = ctx.getPrefix(ns, decls);
	String tag = (p.length() == 0) ? name : p + ":" + name;

	if(value == null) {
	    String xsi = ctx.getPrefix(getXSIURI(), decls);
	    // A null value gets xsi:nil and no MIME part.
	    _writer.write("<" + tag + decls + " " + xsi + ":nil='true'/>");
	} else if(value.getClass().isArray() && !(value instanceof byte[])) {
	    _writer.write("<" + tag + decls + ">");
	    int n = java.lang.reflect.Array.getLength(value);
	    for(int i = 0; i < n; i++) {
		writeAttachment(java.lang.reflect.Array.get(value, i), "", "item", contentType);
	    }
	    _writer.write("</" + tag + ">");
	} else {
	    // The counter is shared with prefixes and ids, so each content id is unique in the stream,
	    // for example "photo-4".
	    String cid = name + "-" + (++_count);
	    ByteArrayOutputStream data = new ByteArrayOutputStream();
	    String ct = contentType;
	    if(value instanceof DataHandler) {
		// The DataHandler's own type applies only when no type is given.
		if(ct == null) ct = ((DataHandler) value).getContentType();
		((DataHandler) value).writeTo(data);
	    } else if(value instanceof byte[]) {
		data.write((byte[]) value);
	    } else if(value instanceof String) {
		if(ct == null) ct = "text/plain";
		// The bytes are always UTF-8, so "text/plain" becomes "text/plain; charset=utf-8".
		if(ct.indexOf("charset") == -1) ct += "; charset=utf-8";
		data.write(((String) value).getBytes("utf-8"));
	    } else if(value instanceof java.io.InputStream) {
		// Reads the stream to its end; it is not closed here.
		data.write(((java.io.InputStream) value).readAllBytes());
	    } else if(value instanceof Source || value instanceof Node) {
		try {
		    // A transformer without a stylesheet copies the Source or node as XML.
		    TransformerFactory.newInstance().newTransformer().transform(
			value instanceof Node ? new DOMSource((Node) value) : (Source) value,
			new StreamResult(data));
		} catch(Exception e) {
		    throw new ServiceException(e);
		}
	    } else if(ct == null || ct.startsWith("text/xml")) {
		// A stream of its own, with a fresh prefix map and counter, that shares schema, encoding
		// style and type mappings; UTF-8 matches the content type set below.
		OutputStreamImpl part = new OutputStreamImpl(256, null, false, null, "utf-8");
		part._schemaURI = _schemaURI;
		part._encodingStyle = _encodingStyle;
		part._mapper = _mapper;
		part.writeObject(value, ns, name);
		part.writeTo(data);
	    } else {
		new DataHandler(value, ct).writeTo(data);
	    }
	    // byte[] defaults to application/octet-stream; any other value without a type is XML.
	    if(ct == null) ct = (value instanceof byte[]) ? "application/octet-stream" :
		"text/xml; charset=utf-8";
	    // Each part is held as { content id, content type, bytes } until writeMIMEParts.
	    _parts.add(new Object[] { cid, ct, data.toByteArray() });
	    _writer.write("<" + tag + decls + " href='cid:" + cid + "'/>");
	}
    }

    /**
     * With attachments, rewrites the message as multipart/related: the envelope as root part
     * (Content-ID &lt;soapbody&gt; unless the MIME headers give one), then one binary part per
     * attachment; the content type goes into the "http.content.type" property.
     */
    public void writeMIMEParts() throws IOException {
	// A message declared multipart/related stays one when it has no attachment (a null one).
	if(_parts.isEmpty() && !MultipartRequest.isMultipart((String) _props.get("http.content.type"))) return;
	// Characters still buffered in the writer must reach the byte buffer before the envelope is
	// taken.
	_writer.flush();
	byte[] envelope = _bytes.toByteArray();
	_bytes.reset();

	// SOAP 1.2 envelopes are sent as application/soap+xml, others as text/xml.
	boolean soap12 = "http://www.w3.org/2002/06/soap-envelope".equals(_soapURI);
	String type = soap12 ? "application/soap+xml" : "text/xml";
	String rootType = type + "; charset=" + _charsetName;
	String rootId = "<soapbody>";
	if(_mimeHeaders != null) {
	    for(Iterator i = _mimeHeaders.entrySet().iterator(); i.hasNext();) {
		Map.Entry e = (Map.Entry) i.next();
		// Header names are compared without case.
		String key = ((String) e.getKey()).toLowerCase();
		if(key.equals("content-type")) rootType = (String) e.getValue();
		if(key.equals("content-id")) rootId = (String) e.getValue();
	    }
	}
	// Headers go through the writer and bodies straight into the byte buffer, so each flush keeps
	// them in order.
	_writer.write("--" + _BOUNDARY + "\r\nContent-Type: " + rootType +
		      "\r\nContent-Transfer-Encoding: binary\r\nContent-ID: " + rootId + "\r\n\r\n");
	_writer.flush();
	_bytes.write(envelope);
	for(int i = 0; i < _parts.size(); i++) {
	    Object[] part = (Object[]) _parts.get(i);
	    // The CRLF before each delimiter belongs to the delimiter; MultipartRequest strips it from
	    // the part.
	    _writer.write("\r\n--" + _BOUNDARY + "\r\nContent-Type: " + part[1] +
			  "\r\nContent-Transfer-Encoding: binary\r\nContent-ID: <" + part[0] +
			  ">\r\n\r\n");
	    _writer.flush();
	    _bytes.write((byte[]) part[2]);
	}
	_writer.write("\r\n--" + _BOUNDARY + "--\r\n");
	_writer.flush();
	// start carries rootId with its angle brackets; the reader strips them.
	_props.put("http.content.type", "multipart/related; type=\"" + type + "\"; boundary=\"" +
		   _BOUNDARY + "\"; start=\"" + rootId + "\"");
	// Written parts are dropped, so none is written twice.
	_parts.clear();
    }

    /**
     * Replaces the whole content of the message.
     */
    public void reset(byte[] bytes) throws IOException {
	// Flushing first discards buffered characters with the old content instead of letting them
	// land after the new bytes.
	_writer.flush();
	_bytes.reset();
	_bytes.write(bytes);
    }

    /**
     * A reader over what has been written so far.
     */
    public Reader getReader() throws IOException {
	_writer.flush();
	// Reads a copy; later writes are not seen.
	return new InputStreamReader(new ByteArrayInputStream(_bytes.toByteArray()), _charsetName);
    }

    /**
     * The raw writer of the message: text written here is not escaped.
     */
    public Writer getWriter() {
	return _writer;
    }

    public void writeTo(java.io.OutputStream out) throws IOException {
	_writer.flush();
	_bytes.writeTo(out);
    }

    public byte[] toByteArray() throws IOException {
	_writer.flush();
	return _bytes.toByteArray();
    }

    public int size() throws IOException {
	_writer.flush();
	return _bytes.size();
    }

    public EncodingStyle setEncodingStyle(EncodingStyle style) {
	EncodingStyle old = _encodingStyle;
	_encodingStyle = style;
	return old;
    }

    public String setEncodingStyleURI(String uri) {
	String old = getEncodingStyleURI();
	setEncodingStyle(Provider.getProvider().getEncodingStyle(uri));
	return old;
    }

    public String getEncodingStyleURI() {
	return (_encodingStyle == null) ? null : _encodingStyle.getURI();
    }

    public String getSchemaURI() {
	return _schemaURI;
    }

    public boolean isDocument() {
	return _isDocument;
    }

    public InputStream createInputStream() throws IOException {
	return createInputStream(getReader(), null);
    }

    public InputStream createInputStream(Reader reader, Map mimeParts) throws IOException {
	// The input stream decodes with the same encoding style and type mappings.
	InputStreamImpl is = new InputStreamImpl(reader, _encodingStyle, _isDocument, mimeParts);
	is.setTypeMappingRegistry(_mapper);
	return is;
    }

    public Reader createInputStreamReader() throws IOException {
	return getReader();
    }

    public TypeMappingRegistry getTypeMappingRegistry() {
	return _mapper;
    }

    public void setTypeMappingRegistry(TypeMappingRegistry mapper) {
	_mapper = mapper;
    }

    public Map _getProperties() {
	return _props;
    }

    /**
     * The context values are written through. The first one knows the namespaces the envelope
     * declares: those of the prefix map, with SOAP-ENV bound to the envelope URI and SOAP-ENC
     * to the encoding style's URI.
     */
    public OutputStreamContext getContext() {
	if(_context == null) {
	    // Made once, so the SOAP and encoding style URIs must be set before the first call.
	    HashMap prefixes = new HashMap();
	    if(_uris != null) {
		for(Iterator i = _uris.entrySet().iterator(); i.hasNext();) {
		    Map.Entry e = (Map.Entry) i.next();
		    // The map goes from URI to prefix. Entries for SOAP-ENV and SOAP-ENC are dropped and
		    // those prefixes bound to the current URIs: {X to SOAP-ENV, Y to tns} with envelope
		    // URI S gives {Y to tns, S to SOAP-ENV}.
		    if(!"SOAP-ENV".equals(e.getValue()) && !"SOAP-ENC".equals(e.getValue())) {
			prefixes.put(e.getKey(), e.getValue());
		    }
		}
		// Without a prefix map, not even the envelope URI is bound.
		if(_soapURI != null) prefixes.put(_soapURI, "SOAP-ENV");
		if(getEncodingStyleURI() != null) prefixes.put(getEncodingStyleURI(), "SOAP-ENC");
	    }
	    _context = new Context(prefixes);
	}
	return _context;
    }

    /**
     * A context that starts with the prefixes in scope now and no namespace of its own; it
     * replaces the current one.
     */
    public OutputStreamContext newContext() {
	// A copy, so prefixes added later leave the earlier map unchanged; namespace and namespace
	// prefix start null.
	_context = new Context(new HashMap(((Context) getContext())._prefixes));
	return _context;
    }

    private String getXSIURI() {
	return (_schemaURI == null ? "http://www.w3.org/2001/XMLSchema" : _schemaURI) + "-instance";
    }

    private static String escape(String s) {
	StringBuffer sb = new StringBuffer(s.length());
	for(int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch(c) {
	    case '&': sb.append("&amp;"); break;
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '"': sb.append("&quot;"); break;
	    // Apostrophes are escaped because namespace declarations and href values are quoted with
	    // single quotes.
	    case '\'': sb.append("&apos;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }

    private class Context implements OutputStreamContext {
	Context(HashMap prefixes) {
	    _prefixes = prefixes;
	}

	public void setNamespace(String uri, String prefix) {
	    _ns = uri;
	    _nsPrefix = prefix;
	    // declared on each element that uses it
	    if(uri != null) _prefixes.remove(uri);
	}

	public String createPrefix(String uri) {
	    // The shared counter keeps this prefix apart from those getPrefix makes.
	    String p = "ns" + (++_count);
	    _prefixes.put(uri, p);
	    return p;
	}

	public String getPrefix(String uri, StringBuffer decls) {
	    // No URI means no prefix, so the name stays unqualified.
	    if(uri == null || uri.length() == 0) return "";
	    String p = (String) _prefixes.get(uri);
	    if(p != null) return p;
	    // already declared for this element
	    int i = decls.indexOf("='" + escape(uri) + "'");
	    // For decls " xmlns:ns3='urn:a'" a lookup of urn:a yields "ns3".
	    if(i >= 0) return decls.substring(decls.lastIndexOf(" xmlns:", i) + 7, i);
	    // The context's own namespace takes the given prefix, others "nsN"; these declarations
	    // never enter the map, so each element repeats them.
	    p = (uri.equals(_ns) && _nsPrefix != null) ? _nsPrefix : "ns" + (++_count);
	    decls.append(" xmlns:" + p + "='" + escape(uri) + "'");
	    return p;
	}

	public String getNamespace() {
	    return _ns;
	}

	public boolean setTyped(boolean typed) {
	    boolean old = _typed;
	    _typed = typed;
	    return old;
	}

	public String getId(Object value) {
	    // Ids go by identity: equal but distinct objects get different ids.
	    return (String) _ids.get(value);
	}

	public String newId(Object value) {
	    String id = "id" + (++_count);
	    _ids.put(value, id);
	    return id;
	}

	public Writer getWriter() {
	    return _writer;
	}

	public OutputStream getOutputStream() {
	    return OutputStreamImpl.this;
	}

	public TypeMappingRegistry getTypeMappingRegistry() {
	    return _mapper;
	}

	final HashMap _prefixes;
	private String _ns;
	private String _nsPrefix;
    }

    protected String _schemaURI;
    protected String _soapURI;
    protected EncodingStyle _encodingStyle;
    protected boolean _isDocument;
    /**
     * A HashMap: values may be null and of any type.
     */
    protected Map _props = new HashMap();
    protected Writer _writer;

    private final ByteArrayOutputStream _bytes;
    private final String _charsetName;
    private final HashMap _uris;
    private final Properties _mimeHeaders;
    private TypeMappingRegistry _mapper = new DefaultTypeMappingRegistry();
    private Context _context;
    private final IdentityHashMap _ids = new IdentityHashMap();
    private final ArrayList _parts = new ArrayList();
    /**
     * Set through setTyped; nothing here reads it.
     */
    private boolean _typed;
    private int _count;

    private static final String _BOUNDARY = "MIME_boundary";

    static {
	// writeAttachment needs the content handlers (image/*) before InputStreamImpl, which installs
	// them too, is loaded; the factory can be installed only once per JVM.
	try {
	    // Setting a factory a second time throws an Error, which is ignored.
	    DataHandler.setDataContentHandlerFactory(new DataContentHandlerFactoryImpl());
	} catch(Throwable t) { }
    }
}
