/*
 * Reads typed values from an XML stream by handing each read to the current EncodingStyle, along
 * with a shared Context that bundles this stream, its type mapping registry and its XML reader.
 * Primitive reads wrap any runtime failure in a ServiceException, while object reads let
 * exceptions pass through unchanged. An element carrying an href is resolved against the MIME
 * parts map given at construction, and the result is returned as a DataHandler, a parsed object,
 * or the handler's content. The stream and its Context hold the same registry reference, so
 * replacing it updates both.
 */
package com.syrorio.jbroker.web.core;

import com.syrorio.jbroker.saaj.DataSourceImpl;
import com.syrorio.jbroker.saaj.handlers.DataContentHandlerFactoryImpl;
import com.syrorio.jbroker.util.xml.HREFNotFound;
import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.encoding.DefaultTypeMappingRegistry;
import com.syrorio.jbroker.web.encoding.TypeMappingRegistry;
import com.syrorio.jbroker.web.mapping.TypeMapper;
import com.syrorio.jbroker.web.portable.InputStream;
import com.syrorio.jbroker.web.spi.EncodingStyle;
import com.syrorio.jbroker.web.spi.InputStreamContext;
import com.syrorio.jbroker.web.spi.XMLReader;
import com.syrorio.jbroker.web.spi.XMLScrap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;

import org.xml.sax.Attributes;

public class InputStreamImpl implements InputStream {
    public InputStreamImpl(Reader is, EncodingStyle encoding,
			   boolean isDocument) {
	this(new XMLReaderImpl(is), encoding, isDocument);
    }

    public InputStreamImpl(Reader is, EncodingStyle encoding,
			   boolean isDocument, Map mimeParts) {
	// Only this constructor supplies the map that readAttachment looks part ids up in; the other
	// constructors leave _mimeParts null.
	this(new XMLReaderImpl(is), encoding, isDocument);
	_mimeParts = mimeParts;
    }

    public InputStreamImpl(XMLReader is, EncodingStyle encoding, boolean isDocument) {
	// The reader must be an XMLReaderImpl: any other XMLReader fails this cast with
	// ClassCastException.
	_reader = (XMLReaderImpl) is;
	_encoding = encoding;
	// Each stream starts with its own fresh default registry, which the Context below receives by
	// reference.
	_mapper = new DefaultTypeMappingRegistry();
	_context = new Context(this, _mapper, _reader);
	_isDocument = isDocument;
    }

    public byte readByte() throws IOException {
	try {
	    return _encoding.readByte(_context);
	} catch(RuntimeException e) {
	    // A ServiceException is rethrown as is so it is not wrapped twice; any other runtime
	    // failure becomes the cause of a new ServiceException, and an IOException from the
	    // encoding propagates untouched.
	    throw e instanceof ServiceException ? (ServiceException) e :
			new ServiceException(e);
	}
    }

    public byte readByte(String name) throws IOException {
	try {
	    return _encoding.readByte(_context, name);
	} catch(RuntimeException e) {
	    throw e instanceof ServiceException ? (ServiceException) e :
			new ServiceException(e);
	}
    }

    public char readChar() throws IOException {
	// An empty string makes charAt(0) throw StringIndexOutOfBoundsException, and a null result
	// throws NullPointerException.
	String s = (String) readObject(String.class);
	return s.charAt(0);
    }

    /**
     * Only the first character of the decoded string is kept, so an element holding "abc" yields
     * 'a'.
     */
    public char readChar(String name) throws IOException {
	String s = (String) readObject(String.class, name);
	return s.charAt(0);
    }

    public boolean readBoolean() throws IOException {
	try {
	    return _encoding.readBoolean(_context);
	} catch(RuntimeException e) {
	    throw e instanceof ServiceException ? (ServiceException) e :
			new ServiceException(e);
	}
    }

    public boolean readBoolean(String name) throws IOException {
	try {
	    return _encoding.readBoolean(_context, name);
	} catch(RuntimeException e) {
	    throw e instanceof ServiceException ? (ServiceException) e :
			new ServiceException(e);
	}
    }

    public int readInt() throws IOException {
	try {
	    return _encoding.readInt(_context);
	} catch(RuntimeException e) {
	    throw e instanceof ServiceException ? (ServiceException) e :
			new ServiceException(e);
	}
    }

    public int readInt(String name) throws IOException {
	try {
	    return _encoding.readInt(_context, name);
	} catch(RuntimeException e) {
	    throw e instanceof ServiceException ? (ServiceException) e :
			new ServiceException(e);
	}
    }

    public short readShort() throws IOException {
	try {
	    return _encoding.readShort(_context);
	} catch(RuntimeException e) {
	    throw e instanceof ServiceException ? (ServiceException) e :
			new ServiceException(e);
	}
    }

    public short readShort(String name) throws IOException {
	try {
	    return _encoding.readShort(_context, name);
	} catch(RuntimeException e) {
	    throw e instanceof ServiceException ? (ServiceException) e :
			new ServiceException(e);
	}
    }

    public long readLong() throws IOException {
	try {
	    return _encoding.readLong(_context);
	} catch(RuntimeException e) {
	    throw e instanceof ServiceException ? (ServiceException) e :
			new ServiceException(e);
	}
    }

    public long readLong(String name) throws IOException {
	try {
	    return _encoding.readLong(_context, name);
	} catch(RuntimeException e) {
	    throw e instanceof ServiceException ? (ServiceException) e :
			new ServiceException(e);
	}
    }

    public float readFloat() throws IOException {
	try {
	    return _encoding.readFloat(_context);
	} catch(RuntimeException e) {
	    throw e instanceof ServiceException ? (ServiceException) e :
			new ServiceException(e);
	}
    }

    public float readFloat(String name) throws IOException {
	try {
	    return _encoding.readFloat(_context, name);
	} catch(RuntimeException e) {
	    throw e instanceof ServiceException ? (ServiceException) e :
			new ServiceException(e);
	}
    }

    public double readDouble() throws IOException {
	try {
	    return _encoding.readDouble(_context);
	} catch(RuntimeException e) {
	    throw e instanceof ServiceException ? (ServiceException) e :
			new ServiceException(e);
	}
    }

    public double readDouble(String name) throws IOException {
	try {
	    return _encoding.readDouble(_context, name);
	} catch(RuntimeException e) {
	    throw e instanceof ServiceException ? (ServiceException) e :
			new ServiceException(e);
	}
    }

    public Object readObject() throws IOException {
	// A null return type passes no expected Java type to the encoding style.
	return readObject(null);
    }

    public Object readObject(Class returnType) throws IOException {
	// Unlike the primitive reads, runtime exceptions from the encoding are not wrapped here.
	return _encoding.readObject(_context, returnType);
    }
    
    public Object readObject(Class returnType, String name) throws IOException {
	return _encoding.readObject(_context, returnType, name);
    }

    public Object readObject(Class returnType, String ns, String name)
     throws IOException {
	return _encoding.readObject(_context, returnType, ns, name);
    }

    public Object readObject(Class returnType, String ns, String name, 
				String typeNS, String typeName)
     throws IOException {
	return _encoding.readObject(_context, returnType, ns, name, typeNS,typeName);
    }

    public QName getQName() {
	return _qname;
    }

    public QName peek() throws IOException {
	XMLScrap xs = _reader.peek();
	// only an opening element has a name to report
	if(xs.type() != 2) return null;
	// Peeking does not consume the scrap, so the following read still starts at this element.
	return new QName(xs.getURI(), xs.getLocalName());
    }

    /**
     * Returns the text only when the next scrap is content; otherwise it consumes nothing and
     * returns null.
     */
    public String readContent() throws IOException {
	// 4 is the content scrap type
	if(_reader.peek().type() == 4) {
	    return _reader.next(4).getContent();
	}
	return null;
    }

    /**
     * Consumes one element that refers to a MIME part, from start tag through end tag, and returns
     * the part id without a "cid:" prefix, or null for a nil element; the id comes from the href
     * attribute or from an HREFNotFound raised by the reader.
     */
    private String readAttachmentRef(String ns, String name)
     throws IOException {
	XMLScrap xs = null;
	String id = null;
	try {
	    // If this call throws, the start tag was read before it and xs stays null.
	    xs = _reader.next();
	} catch(HREFNotFound e) {
	    id = e.getHREF();
	}

	// if null (for whatever reason), return null
	// otherwise its not a null object.
	if(xs != null && _encoding.isNil(xs)) { _reader.next(); return null; }

	// verify this actually exists
	if(xs != null) id = xs.getValue(null, _href);

	try {
	    // this next call must fail if this is truly a ref
	    if(xs != null) _reader.next();
	} catch(HREFNotFound e) {
	    id = e.getHREF();
	}

	// this call should pickup the close
	xs = _reader.next();
	// The id is null here if neither the href attribute nor an HREFNotFound supplied one.
	if(id == null) {
	    throw new IOException("Invalid MIME reference:" + xs);
	}
	// For example "cid:abc" becomes "abc", the key used in _mimeParts.
	if(id.startsWith("cid:")) id = id.substring(4);
	return id;
    }

    public Object readAttachment(String ns, String name, Class returnType)
	throws IOException {
	// Arrays other than byte[] go to the encoding style as a whole; a byte[] is treated as the
	// bytes of a single part.
	if(returnType.isArray() && returnType != byte[].class) {
		return _encoding.readAttachmentArray(_context, returnType,
							     ns, name);
	}

	String id = readAttachmentRef(ns, name);

	if(id == null) return null;

	// pick up the MIMEContent object from the hashmap
	MultipartRequest.MIMEContent mc =
		(MultipartRequest.MIMEContent) _mimeParts.get(id);

	// a text/xml part is parsed into the requested type, unless a
	// javax.xml.transform.Source is requested
	boolean parse = mc.getContentType().startsWith("text/xml") ?
	  !javax.xml.transform.Source.class.isAssignableFrom(returnType) : false;

	DataSource ds = new DataSourceImpl(new ByteArrayInputStream(mc.getBytes()),
					     null, mc.getContentType(), null);
	// This check comes before the parse flag, so a request for a DataHandler gets the raw handler
	// even for a text/xml part.
	DataHandler dh = new DataHandler(ds);

	// without further knowledge of the semantics, just send back the DH
	if(DataHandler.class.isAssignableFrom(returnType)) {
		return dh;
	}

	if(parse) return readMimeXml(mc, returnType);
	// Content decoding goes through the DataContentHandlerFactory installed in the static block.
	return dh.getContent();
    }

    /**
     * Parses an XML part with a separate reader and nested stream that share this stream's
     * encoding and registry, so custom type mappings also apply inside attachments.
     */
    private Object readMimeXml(MultipartRequest.MIMEContent mc, Class c)
     throws IOException {
	// read the part through its own reader and InputStream
	XMLReaderImpl xmlr = new XMLReaderImpl(mc.getReader());
	InputStreamImpl is = new InputStreamImpl(xmlr, _encoding, false);
	is.setTypeMappingRegistry(_mapper);
	Context c2 = new Context(is, _mapper, xmlr);
	return _encoding.readObject(c2, c);
    }

    public String setEncodingStyleURI(String uri) {
	String oldURI = _encoding.getURI();
	// The encoding is looked up by URI from the default provider; the previous URI is returned to
	// the caller.
	setEncodingStyle(Provider.getProvider().getEncodingStyle(uri));
	return oldURI;
    }

    public String getEncodingStyleURI() {
	return _encoding.getURI();
    }

    public void setTypeMapper(TypeMapper mapper) {
	// Only registries are supported, so this always throws.
	throw new IllegalArgumentException(
					"use setTypeMappingRegistry(TypeMappingRegistry);");
    }

    public void setTypeMappingRegistry(TypeMappingRegistry mapper) {
	// Both references are updated because the encoding style reaches the registry through the
	// Context, not through this stream.
	_mapper = _context._mapper = mapper;
    }

    public Attributes getAttributes() throws IOException {
	// Succeeds only when the reader's current scrap implements Attributes.
	return (Attributes) _reader.current();
    }

    public void setMixedContent(boolean enable) throws IOException {
	_reader.setAllowedMixedContent(enable);
    }


    public EncodingStyle setEncodingStyle(EncodingStyle encoding) {
	EncodingStyle old = _encoding;
	// The Context holds no encoding, so swapping the style here affects the next read without
	// rebuilding it.
	_encoding = encoding;
	return old;
    }

    public InputStreamContext getInputStreamContext() {
	return _context;
    }

    protected TypeMapper getTypeMapper() {
	throw new IllegalArgumentException("use getTypeMappingRegistry()");
    }

    protected TypeMappingRegistry getTypeMappingRegistry() {
	return _mapper;
    }

    public boolean isDocument() {
	return _isDocument;
    }

    public Map getMIMEParts() {
	return _mimeParts;
    }

    /**
     * Bundles the stream, registry and reader that every EncodingStyle call receives; the reader
     * and stream are fixed, while the registry can be replaced.
     */
    private static class Context implements InputStreamContext {
	Context(InputStream is, TypeMappingRegistry mapper, XMLReader xmlr) {
	    _is = is; _mapper = mapper; _reader = xmlr;
	}

	public XMLReader getXMLReader() {
	    return _reader;
	}

	void setTypeMappingRegistry(TypeMappingRegistry mapper) {
	    _mapper = mapper;
	}

	public TypeMappingRegistry getTypeMappingRegistry() {
	    return _mapper;
	}

	public TypeMapper getTypeMapper() {
	    throw new IllegalArgumentException("use getTypeMappingRegistry()");
	}

	public InputStream getInputStream() {
	    return _is;
	}

	private TypeMappingRegistry _mapper;
	private final XMLReader _reader;
	private final InputStream _is;
    }

    protected final XMLReaderImpl _reader;
    protected final Context _context;

    protected TypeMappingRegistry _mapper;
    protected EncodingStyle _encoding;
    protected QName _qname;
    protected boolean _isDocument;


    protected Map _mimeParts;
    private static final boolean _debug = false;

    private static final String _href = "href";

    static {
	try {
	    // JavaBeans Activation allows the factory to be set only once per JVM and throws an Error
	    // otherwise; that Error is swallowed, so an already installed factory stays in use.
	    DataHandler.setDataContentHandlerFactory(new
		DataContentHandlerFactoryImpl());
	} catch(Throwable t) { }
    }
}
