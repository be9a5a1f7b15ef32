package com.syrorio.jbroker.web.soap;

import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.encoding.DefaultTypeMappingRegistry;
import com.syrorio.jbroker.web.encoding.TypeMap;
import com.syrorio.jbroker.web.encoding.ValueTypeMarshaler;
import com.syrorio.jbroker.web.portable.ServerResponse;
import com.syrorio.jbroker.web.spi.EncodingStyle;
import com.syrorio.jbroker.web.spi.OutputStreamContext;

import java.io.IOException;
import java.io.Reader;
import java.rmi.RemoteException;
import java.util.Properties;

/**
 * A reply is written with the same writer as an outgoing request. The byte-array constructor
 * instead wraps a response the client received.
 */
public class ServerResponseImpl extends ClientRequestImpl
									implements ServerResponse {
	private final EncodingStyle	_encoding;
	private final boolean		_hasExcep;
	private boolean _wroteDetail;
	
	/**
	 * Constructor of object that represent a received responce on the client side.
	 * @param bytes		byte array that the response was stored into
	 * @param charset	charset of the bytes
	 */
	ServerResponseImpl(	byte[] bytes, String charset )
					throws IOException {
		super( bytes, charset );
		_encoding = null;
		_hasExcep = false;
   	}


	ServerResponseImpl(	QName	qname, EncodingStyle encoding,
						boolean isException, String schemaURI,
						boolean isDocument,
						Properties mimeHeaders, String soapURI,
						String charset )
						throws IOException {
		// An exception reply passes no name to the superclass. Its name is used only to declare
		// the reply namespace for fault content, so it must not be null here.
		super( isException?null:qname, true, encoding, schemaURI, isDocument, null, mimeHeaders, soapURI, charset );
		_encoding = encoding;
		_hasExcep = isException;
		if ( _hasExcep ) {
			// Register the namespace of the reply for the fault content
			OutputStreamContext oc = newContext();

			String prefix = oc.createPrefix( qname.getNamespaceURI() );
			oc.setNamespace( qname.getNamespaceURI(), prefix );
		}


   	}

	/**
	 * Create a Reader to read the SOAP reply.
	 * @return	a Reader object for reading the content of the reply.
	 * @exception	IOException
	 */
	public Reader createInputStreamReader() throws IOException {
		// The footer is written first so that the reader sees a complete message.
		writeFooter();
		return( getReader() );
	}

	/**
	 * Write the exception as a SOAP fault.
	 * @param excp      exception that will be converted into a SOAP fault.
 	 * @exception  IOException  is thrown if duplicate details are detected
	 */
	public void writeException( Throwable excp ) throws IOException {
		writeException( excp, null, null, "exception" );
	}

	/**
	 * If getting fault details, write the details.
	 * @param excp      exception that will be converted into a SOAP fault.
	 * @param elemName  name of the element that will contain the details
 	 * @exception  IOException  is thrown if duplicate details are detected
	 */
	public void writeException( Throwable excp, String elemName )
												throws IOException {
		writeException( excp, null, null, elemName );
	}


	/**
	 * If getting fault details, write the details.
	 * @param excp      exception that will be converted into a SOAP fault.
	 * @param details Object that describes this SOAP fault
	 * @param elemname  name of the element that will contain the details
	 * @exception  IOException            is thrown if duplicate details are detected
	 */
	public void writeException( Throwable excp, Object details,
		String elemname ) throws IOException {
		writeException( excp, details, null, elemname );
	}

	/**
	 * If getting fault details, write the details.
	 * @param excp      exception that will be converted into a SOAP fault.
	 * @param namespaceURI  name space for the details
	 * @param elemName  name of the element that will contain the details
 	 * @exception  IOException  is thrown if duplicate details are detected
	 */
	public void writeException( Throwable excp, String namespaceURI,
		String elemName ) throws IOException {
		writeException( excp, null, namespaceURI, elemName );
	}


	/**
	 * If getting fault details, write the details.
	 * @param excp      exception that will be converted into a SOAP fault.
	 * @param details Object that describes this SOAP fault
	 * @param nsuri		the name space for the details.
	 * @param elemname  name of the element that will contain the details
	 * @exception  IOException            is thrown if duplicate details are detected
	 */
	public void writeException( Throwable excp, Object details, String nsuri,
		String elemname ) throws IOException {

		// Write the Fault element, its name space, and description
		_writer.write( "<Fault xmlns='"+_soapURI+"'>"  );

		// Write a standard Fault Code
		writeFaultCodeAndString( excp );

		// Find out if the exception is a fault with more details
		Class excpcls = excp.getClass();
		// The registry must be a DefaultTypeMappingRegistry. A JAX-RPC value-type exception gets a
		// default marshaler stored in that registry, so later faults of its class reuse it.
		DefaultTypeMappingRegistry dtmr = (DefaultTypeMappingRegistry)getTypeMappingRegistry();
		TypeMap tm = dtmr.get(excpcls);
		if ( tm == null && ValueTypeMarshaler.isJAXRPCValueType(excpcls) )
		{
			// make a default value type marshaler
			tm = ValueTypeMarshaler.getTypeMap(excpcls);
			dtmr.put(tm);
		}
		if ( tm != null )
		{
			// there are details - write them
			_writer.write("<detail");
			// The attribute uses the literal SOAP-ENV prefix with the reply's encoding style URI.
			_writer.write(_ES_DECL);
			_writer.write(_encodingStyle.getURI());
			_writer.write("'>");
			// A details object takes the place of the exception inside detail; with no nsuri, the
			// element name is written without a namespace.
			if ( details == null )
			{
				if ( nsuri == null )
					writeObject( excp, elemname );
				else
					writeObject( excp, nsuri, elemname );
			}
			else
			{
				if ( nsuri == null )
					writeObject( details, elemname );
				else
					writeObject( details, nsuri, elemname );
			}
			_writer.write( "</detail>" );
		}
		// Write the stack trace
		String stNS = _encodingStyle.getDefaultTypeMappingRegistry().get(
			StackTrace.class).getQName().getNamespaceURI();
		writeObject( new StackTrace(excp), stNS, "stackTrace" );
		_writer.write( "</Fault>" );

	}

	/**
	 * Write a Must Understand SOAP Fault for an exception reply to a
	 * a request received by the ServerRequestImpl. <br/>
	 * Must be called before the ServerResponseImpl is finalized and sent.
	 *
	 * @param mustUnderstand Qualified header name in the Header that failed
	 */
	void writeMustUnderstandFault(javax.xml.namespace.QName mustUnderstand)
		throws IOException
	{
	   // Unlike writeException, no namespace is declared on Fault here.
	   _writer.write("<Fault>");
	   writeSOAPFaultCodeAndString("MustUnderstand",
			"SOAP Must Understand Error:" + mustUnderstand);
	   _writer.write("</Fault>");
	}

	/**
	* Write a Version Mismatch SOAP Fault for an exception reply to a
	* a request received by the ServerRequestImpl. <br/>
	* Must be called before the ServerResponseImpl is finalized and sent.
	*
	* @param soap_env_uri The SOAP ENV URI that caused the error
	*/
	void writeVersionMismatchFault(String soap_env_uri)
		throws IOException
	{
	   _writer.write("<Fault>");
	   writeSOAPFaultCodeAndString("VersionMismatch",
			"Invalid SOAP ENVELOPE URI:" + soap_env_uri);
	   _writer.write("</Fault>");
	}

	void writeFaultCodeAndString( Throwable excp )
		throws IOException {
		// Any envelope URI other than SOAP 1.1 gets the SOAP 1.2 code and reason form.
		if (isSOAP11())
		{
			writeSOAP11FaultCodeAndString( excp );
		}
		else
		{
			writeSOAP12FaultCodeAndString( excp );
		}

	}

	void writeSOAPFaultCodeAndString( String faultcode, String faultString )
		throws IOException {
		if (isSOAP11())
		{
			writeSOAP11FaultCodeAndString( faultcode, faultString );
		}
		else
		{
			writeSOAP12FaultCodeAndString( faultcode, faultString );
		}

	}

	void writeSOAP11FaultCodeAndString( Throwable excp )
		throws IOException {
		// A RemoteException gives Server.Exception, an Error gives Server.Error and a
		// RuntimeException gives Server.RuntimeException. Any other checked exception stays plain
		// Server.
		String fcode = "Server";
		String fstr = excp.getMessage();

		if ( excp instanceof RemoteException ) {
			fcode += ".Exception";
		}
		else if ( excp instanceof Error ) {
			fcode += ".Error";
		}
		else if ( excp instanceof RuntimeException ) {
			fcode += ".RuntimeException";
		}

		writeSOAP11FaultCodeAndString(fcode, fstr);
	}

	void writeSOAP12FaultCodeAndString( Throwable excp )
		throws IOException {
		// In SOAP 1.2 every exception maps to Receiver, whatever its type.
		String fcode = "Receiver";
		String fstr = excp.getMessage();
		writeSOAP12FaultCodeAndString(fcode, fstr);
	}

	void writeSOAP11FaultCodeAndString( String fcode, String fstr )
		throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.append( "<faultcode>" );
		sb.append( "SOAP-ENV" ); // should use the prefix here
		sb.append( ':' );
		sb.append( fcode );
		sb.append( "</faultcode>" );
		sb.append( "<faultstring>" );
		// A null message stays null, and StringBuffer.append then writes the text "null".
		sb.append( escapeText( fstr ) );
		sb.append( "</faultstring>" );
		_writer.write( new String( sb ) );
	}



	void writeSOAP12FaultCodeAndString( String fcode, String fstr )
		throws IOException {
		StringBuffer sb = new StringBuffer();
		sb.append( "<code><value>" );
		sb.append( "SOAP-ENV" ); // should use the prefix here
		sb.append( ':' );
		sb.append( fcode );
		sb.append( "</value></code>" );
		sb.append( "<reason>" );
		sb.append( escapeText( fstr ) );
		sb.append( "</reason>" );
		_writer.write( new String( sb ) );
	}

	/**
	 * Escapes the five XML special characters for text content, e.g. a<b & 'c' becomes a&lt;b
	 * &amp; &apos;c&apos;.
	 */
	private static String escapeText( String s ) {
		if ( s == null )
			return null;
		StringBuffer sb = new StringBuffer( s.length() );
		for ( int i = 0; i < s.length(); i++ ) {
			char c = s.charAt( i );
			switch ( c ) {
			case '&': sb.append( "&amp;" ); break;
			case '<': sb.append( "&lt;" ); break;
			case '>': sb.append( "&gt;" ); break;
			case '"': sb.append( "&quot;" ); break;
			case '\'': sb.append( "&apos;" ); break;
			default: sb.append( c );
			}
		}
		return sb.toString();
	}


	private boolean isSOAP11()
	{
		return _soapURI.equalsIgnoreCase(SOAP11_ENV_URI);
	}


}
