package com.syrorio.jbroker.web.soap;

import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.ServiceObject;
import com.syrorio.jbroker.web.core.PropertyNames;
import com.syrorio.jbroker.web.core.Provider;
import com.syrorio.jbroker.web.encoding.DefaultTypeMappingRegistry;
import com.syrorio.jbroker.web.portable.ClientRequest;
import com.syrorio.jbroker.web.portable.InvokeHandler;
import com.syrorio.jbroker.web.portable.ServerResponse;
import com.syrorio.jbroker.web.spi.EncodingStyle;
import com.syrorio.jbroker.web.spi.ProtocolHandler;
import com.syrorio.jbroker.web.spi.XMLReader;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Implement implementation specific requirements for SOAP Messages.
 *
 */
public class SOAPHandler
	implements ProtocolHandler, Constants, PropertyNames
{
	/**
	 * Always the SOAP 1.1 envelope name, even when a request is built with another envelope URI.
	 */
	private static final QName	_qname = new QName( SOAP11_ENV_URI, ENVELOPE );
	private EncodingStyle _soapEncoding;

	/**
	 * Create a object that represents the Protocol Handler.
	 *
	 * @param props the Properties to configure the Protocol Handler
	 */
	public SOAPHandler( Properties props )
	{
    }

    /**
    * Get the QName for the SOAP envelope.
    * @return		the QName of the envelope.
    */
	public QName getEnvelopeQName()
    {
        return _qname;
    }

	/**
	 * Create a ClientRequest object.
	 * @param so        the ServiceObject for this request.
	 * @param method    the name of the method or service
	 * @param twowayFlag true if the request requires a reply
	 * @return          the ClientRequest object
	 */
	public ClientRequest createRequest( ServiceObject so, String method,
		boolean twowayFlag, String encodingURI, boolean isDocument,
		String soapAction )
	{
		return createRequest(so,method,twowayFlag,encodingURI, isDocument, soapAction, null);
	}

	/**
	 * Create a ClientRequest object.
	 * @param so        the ServiceObject for this request.
	 * @param method    the name of the method or service
	 * @param twowayFlag true if the request requires a reply
	 * @param props 	properties that are added to MIME HTTP headers
	 *
	 * @return          the ClientRequest object
	 */
	public ClientRequest createRequest( ServiceObject so, String method,
		boolean twowayFlag, String encodingURI, boolean isDocument,
		String soapAction, Properties props )
	{
		return createRequest(so,method,twowayFlag,encodingURI, isDocument, soapAction, props, null);
	}

	/**
	 * Create a ClientRequest object.
	 * @param so        the ServiceObject for this request.
	 * @param method    the name of the method or service
	 * @param twowayFlag true if the request requires a reply
	 * @param props properties to be added as MIME headers
	 * @param soapenvuri URI of the SOAP envelope
	 *
	 * @return          the ClientRequest object
	 */
	public ClientRequest createRequest( ServiceObject so, String method,
		boolean twowayFlag, String encodingURI, boolean isDocument,
		String soapAction, Properties props, String soapenvuri )
	{
		String schemaUri = (String)so._getProperty( "xmlrpc.schema.uri" );
		EncodingStyle encodingStyle = getEncoding( encodingURI );
		QName methodQName = so._getOperationName();
		String typeNS = null;

		// Without an operation name the port type must be set; it supplies only the namespace, and
		// the method name supplies the local part.
		if ( methodQName == null ){
    		QName pt = so._getPortType();
			typeNS = pt.getNamespaceURI();
			methodQName = new QName( typeNS, method );
		}

        // A null envelope URI means SOAP 1.1.
        if ( soapenvuri == null )
        {
            soapenvuri = SOAP11_ENV_URI;
        }

		String charset = null;
		charset=(String)so._getProperty( "jbroker.web.charset");
		// Both the property lookup and the default apply per request, so a service object without
		// the property writes UTF-8.
		if ( charset==null ) {
			charset ="utf-8";
		}
        ClientRequestImpl req = new ClientRequestImpl( methodQName, twowayFlag,
                encodingStyle, schemaUri, isDocument, soapAction, props, soapenvuri,charset );

		// The cast requires any registry on the service object to be a DefaultTypeMappingRegistry;
		// without one the request keeps whatever the constructor set.
		DefaultTypeMappingRegistry ctmr =
			(DefaultTypeMappingRegistry)so._getTypeMappingRegistry();

		if ( ctmr != null )
			req.setTypeMappingRegistry( ctmr );

		return( req );
	}


	/**
	 * Create a ClientRequest object from a map of request context values.
	 */
	public ClientRequest createRequest( Map contextMap ) {
		// The operation name and the two Boolean flags must be present in the map; a missing flag
		// fails when unboxed. This path never takes an envelope URI and always writes SOAP 1.1.
		String schemaUri = (String)contextMap.get( "xmlrpc.schema.uri" );
		EncodingStyle encodingStyle =
			getEncoding( (String)contextMap.get( "javax.xml.rpc.encodingstyle.namespace.uri" ));
		javax.xml.namespace.QName qname = (javax.xml.namespace.QName) contextMap.get( "xmlrpc.soap.operation.name" );
		QName methodQName = new QName( qname.getNamespaceURI(),
			qname.getLocalPart() );
		Boolean twoWayBool = (Boolean) contextMap.get( "xmlrpc.soap.operation.twoWay" );
		boolean twowayFlag = twoWayBool.booleanValue();
		Boolean isDocBool = (Boolean) contextMap.get( "xmlrpc.soap.operation.isDocument" );
		boolean isDocument = isDocBool.booleanValue();
		String soapAction = (String) contextMap.get( "javax.xml.rpc.soap.http.soapaction.uri" );

		String charset = null;
		charset=(String)contextMap.get( "jbroker.web.charset");
		if ( charset==null ) {
			charset ="utf-8";
		}

		Properties props = (Properties)contextMap.get( "xmlrpc.soap.mime.headers" );
		return( new ClientRequestImpl( methodQName, twowayFlag, encodingStyle,
			schemaUri, isDocument, soapAction, props, SOAP11_ENV_URI, charset ) );
	}


	/**
	 * Write the last of a request
	 */
	public void endRequest( ClientRequest req ) {
		// Only a ClientRequestImpl from this handler may be passed in.
		ClientRequestImpl cri = (ClientRequestImpl)req;

		cri.writeFooter();
	}

	/**
	 * Invoke the request and create a ServerResponse to return
	 * @param slv    the InvokeHandler that will be invoked
	 * @param in     the XMLReader that holds the XML content
	 *
	 * @return a ServerResponse object
	 */
	public ServerResponse invoke( InvokeHandler slv, XMLReader in,
		String encoding, boolean doc, String action ) {
		// No MIME parts, no understood headers and no charset, so any mustUnderstand header in the
		// request produces a fault.
		return( invoke( slv, in, encoding, doc, action, null, null, null ) );
	}


	/**
	 * Invoke the request and create a ServerResponse to return
	 * @param slv    the InvokeHandler that will be invoked
	 * @param in     the XMLReader that holds the XML content
	 * @param encoding the encoding used for the request
	 * @param doc	 flag to indicate a document style request
	 * @param action the string value of the SOAPAction
	 * @param understoodHeaders set of SOAP header ns qualified names that
	 *        will be understood by the service
	 * @return a ServerResponse object
	 */
	public ServerResponse invoke( InvokeHandler slv, XMLReader in,
		String encoding, boolean doc, String action, Map mimeparts,
		Set understoodHeaders, String charset ) {
		ServerResponseImpl cres = null;

		try {
			EncodingStyle encodingStyle = getEncoding( encoding );
			ServiceObject so = (ServiceObject)slv;
			QName methodQName = so._getOperationName();

			// Only the namespace is kept and the action becomes the local part, e.g. port type
			// {urn:x}Svc with action "getQuote" gives {urn:x}getQuote.
			if ( methodQName == null ){
				methodQName = so._getPortType();
			}

			methodQName = new QName( methodQName.getNamespaceURI(),
				action );

			ServerRequestImpl sri =
				new ServerRequestImpl(in, encodingStyle, doc, methodQName, mimeparts, understoodHeaders, charset );

			// Building the request has already read the envelope, the header and the start of the
			// body, so both fault checks below can use what it recorded.
			String soapenvuri = (String)so._getProperty( "xmlrpc.soap.env.uri" );

			if (soapenvuri == null)
			{
				soapenvuri = SOAP11_ENV_URI;
			}
			// The version check runs before the mustUnderstand check, so a request gets at most
			// one of these faults; either fault returns here and the service is never invoked.
			if ( ! sri._soap_env_uri.equals(soapenvuri)) {
				cres = createVersionMismatchResponse(sri);
			}
			else if ( sri._mustUnderstandFault != null) {
				cres = createMustUnderstandResponse(sri);
			}

			if (cres != null) {
				cres.writeFooter();
				return cres;
			}

			if ( action != null )
				sri.setAction( action );

			DefaultTypeMappingRegistry ctmr =
				(DefaultTypeMappingRegistry)so._getTypeMappingRegistry();

			if ( ctmr != null )
				sri.setTypeMappingRegistry( ctmr );

			// This must be set before _invoke, because createReply copies the schema URI into the
			// response.
			sri.setSchemaURI( (String)so._getProperty( "xmlrpc.schema.uri") );

			// The handler must return a ServerResponseImpl and must not write the footer itself;
			// it is written once here.
			cres = (ServerResponseImpl)slv._invoke( sri );
			cres.writeFooter();
		} catch (Exception ex) {
			if (ex instanceof ServiceException) {
				throw (ServiceException)ex;
			}
			throw new ServiceException(ex);
		}
		return( cres );
	}

	ServerResponseImpl createMustUnderstandResponse(ServerRequestImpl sri)
		throws IOException
	{
		ServerResponseImpl cres =
			(ServerResponseImpl)sri.createExceptionReply();
		// Write MustUnderstand Fault
		cres.writeMustUnderstandFault(sri._mustUnderstandFault);
		return cres;
	}

	ServerResponseImpl createVersionMismatchResponse(ServerRequestImpl sri)
		throws IOException
	{
		ServerResponseImpl cres =
			(ServerResponseImpl)sri.createExceptionReply();
		// Write VersionMismatch Fault
		cres.writeVersionMismatchFault(sri._soap_env_uri);
		return cres;
	}

	private	EncodingStyle getSOAPEncoding() {
		if ( _soapEncoding == null )
			synchronized( this ) {
				if ( _soapEncoding == null )
					_soapEncoding = com.syrorio.jbroker.web.core.Provider.getProvider().
						getEncodingStyle(  "soap" );
			}

		return( _soapEncoding );
	}

	private	EncodingStyle getEncoding( String encoding ) {
		EncodingStyle encodingStyle = null;
		// A null encoding URI selects the "LITERAL" style; the provider is asked again on every
		// call.
		if ( encoding == null )
			 encoding = LITERAL;
		encodingStyle = com.syrorio.jbroker.web.core.Provider.getProvider().
			getEncodingStyle( encoding );
		return( encodingStyle );
	}


	/**
	 * Read a received response into a ServerResponse object.
	 * @param bytes		the bytes of the response.
	 * @param charset	charset of the bytes.
	 * @return ServerResponse object.
	 */
	public ServerResponse createServerResponse( byte[] bytes, String charset )
	{
		ServerResponseImpl sresp;
		try
		{
			// Any parse or read failure of the received bytes reaches the caller as a
			// ServiceException.
			sresp = new ServerResponseImpl( bytes, charset );
		}
		catch (Exception x)
		{
			throw new ServiceException( x );
		}
		return sresp;
	}

}
