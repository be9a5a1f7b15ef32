package com.syrorio.jbroker.web.soap;

import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.core.InputStreamImpl;
import com.syrorio.jbroker.web.encoding.TypeMappingRegistry;
import com.syrorio.jbroker.web.portable.ServerRequest;
import com.syrorio.jbroker.web.portable.ServerResponse;
import com.syrorio.jbroker.web.spi.EncodingStyle;
import com.syrorio.jbroker.web.spi.XMLReader;
import com.syrorio.jbroker.web.spi.XMLScrap;

import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Construction consumes the envelope, any Header and the Body start tag. It leaves the stream at
 * the method element: consumed for RPC style, only peeked for document style.
 */
class ServerRequestImpl extends InputStreamImpl
										implements ServerRequest, Constants
{
		// The name of the method and its uri (the QName is the inherited _qname)
		protected String        _method;
        protected String        _methodURI;
		protected String		_schemaURI;
		protected String		_action;
        // SOAP ENVELOPE URI
        protected String        _soap_env_uri;
		protected String		_charset;
		/**
		 * If we come across qualified mustUnderstand that we do not understand
		 * it is recorded here in this object. This field will be null
		 * if no mustUnderstand header is encountered or if all mustUnderstand
		 * header blocks are understood by the service
		 */
		protected javax.xml.namespace.QName _mustUnderstandFault;
		private static final boolean _debug = false;

	/**
	 * Create an instance of the object that represents the request received
	 * by the service.
	 *
	 *	@param in  the XMLReader that holds the received content.
	**/
	ServerRequestImpl(	XMLReader in, EncodingStyle encoding, boolean isDocument,
						QName qname, Map mimeparts, Set understoodHeaders,
						String charset )
						throws IOException
    {
        super( in, encoding, isDocument );
		_charset = charset;
		_action = qname.getLocalPart();
		// A method element found later by readMethodStart overrides this namespace.
		_methodURI = qname.getNamespaceURI();
		_mimeParts = mimeparts;
			initialize( understoodHeaders );
    }

	/**
	 * Create an instance of the object that represents the request received
	 * by the service.
	 *
	 *	@param in  the Reader that holds the received content.
	**/
	ServerRequestImpl(	Reader in, EncodingStyle encoding,
						TypeMappingRegistry typeRegistry, boolean isDocument,
						QName qname, Map mimeparts, Set understoodHeaders,
						String charset )
						throws IOException
    {
        super( in, encoding, isDocument );
		_charset = charset;
		setTypeMappingRegistry( typeRegistry );

		// This constructor accepts a null name and leaves the action and method URI unset.
		if ( qname != null ) {
			_action = qname.getLocalPart();
			_methodURI = qname.getNamespaceURI();
		}

		_mimeParts = mimeparts;
		initialize( understoodHeaders );
    }

    private void initialize( Set understoodHeaders )
        throws IOException
    {
        XMLScrap scrap;
        // The first scrap is taken to be the Envelope without checking its name, and its URI
        // drives the version check and the mustUnderstand lookup.
        scrap = _reader.next(); // This should be the Envelope
        _soap_env_uri = scrap.getURI();
        scrap = _reader.next(); // Get the first scrap after envelope
        // A null set counts as empty, so every mustUnderstand header block counts as not
        // understood.
        if (understoodHeaders == null)
            understoodHeaders = new HashSet();
        // The next element after envelope could be a body (SOAP 1.1) or
        // a SOAP Header (SOAP 1.1 and SOAP 1.2 [Envelope.Header.Body]
        // We need to look for mustUnderstand header fields
        if (scrap.getLocalName().equals("Header")) {
            // depthNo counts open elements inside Header. Only direct children (depth 1) are
            // header blocks, and the loop ends on Header's own end tag. Types other than 2 (start)
            // and 3 (end) leave the depth unchanged.
            int depthNo = 1;
            while (depthNo != 0) {
                scrap = _reader.next();
                switch (scrap.type()) {
                case 2: // element start
                    if (depthNo == 1) {
                        lookForMustUnderstand(scrap, understoodHeaders);
                    }
                    depthNo++;
                    break;
                case 3: // element end
                    depthNo--;
                    break;
                }
            }
        }
        // Read till the body ...
        scrap = readTillBody(scrap);
        // Read till the method
        readMethodStart();
    }

	private XMLScrap readTillBody(XMLScrap scrap)
		throws IOException
	{
		while (true) {
			if (scrap.type() == 2) { // element start
				// Search till the Body
				if (scrap.getLocalName().equalsIgnoreCase("Body")) {
					// A Body in another namespace is skipped, and the search continues.
					if (_soap_env_uri.equalsIgnoreCase(scrap.getURI())) {
                        return (scrap);
                    }
				}
				else if (scrap.getLocalName().equals("Envelope")) {
					// A nested Envelope start before a matching Body aborts the read.
					throw new IOException(
						"encountered " + scrap.getLocalName() +
						"; expected to find SOAP-ENV:Body");
                }
            }
			scrap = _reader.next();
		}
	}

	/**
	 * This method looks for mustUnderstand header and adds the
	 * qualified mustUnderstand header to the _mustUnderstandFault field
	 * if not understood.
	 * Note that only the 1st qualified mustUnderstand header block
	 * that is not understood is recorded in this object.
	 */
	private void lookForMustUnderstand(XMLScrap scrap, Set understoodHeaders)
	{
		if (!getMustUnderstand(scrap)) return;
		javax.xml.namespace.QName qName =
			new javax.xml.namespace.QName(scrap.getURI(), scrap.getLocalName());
		if (understoodHeaders.contains(qName))
		{
			// understood, so keep any fault recorded earlier
			return;
		}
		// Only the first block that is not understood is kept, so the fault names that one.
		if (_mustUnderstandFault == null)
			_mustUnderstandFault = qName;
	}

	/**
	 * Get the mustUnderstand value from the header element.
	 */
	private boolean getMustUnderstand(XMLScrap scrap)
	{
		String mu = null;
        // Any envelope other than SOAP 1.2 looks up the attribute in the SOAP 1.1 namespace.
        if (isSOAP12(_soap_env_uri))
        {
       		mu = scrap.getValue(SOAP12_ENV_URI, MUST_UNDERSTAND_ATTR);
        }
        else
        {
       		mu = scrap.getValue(SOAP11_ENV_URI, MUST_UNDERSTAND_ATTR);
        }
		if (mu == null) return false;
		// SOAP spec gives 0-false, 1-true
		// mu can also be false-true (not valid according to spec)
		if (mu.charAt(0) == '1') return true;
		// Boolean.valueOf ignores case, so "1", "true" and "TRUE" mean true; "0", "false" and
		// anything else mean false.
		if (Boolean.valueOf(mu)) return true;
		return false;
	}

    void readMethodStart()
        throws IOException
    {
		XMLScrap scrap = null;

		// We want to suck in the qualified name as an attribute of the
		// element in document style processing
		if (_isDocument)
		{
			// peek leaves the element in the stream for the document deserializer; namespace
			// attribute reporting is switched on only for this peek and then restored.
			boolean reporting = _reader.isNamespaceAttributesReporting();
			_reader.setNamespaceAttributesReporting(true);
			scrap = _reader.peek();
			_reader.setNamespaceAttributesReporting(reporting);
		}
		else
			scrap = _reader.next();

		int type  = scrap.type();

		// For an empty Body nothing is set, and _method and _qname stay null.
		if (type ==  2) { // element start
			_method = scrap.getLocalName();
			_methodURI = scrap.getURI();
			_qname = new QName( _methodURI, _method );
		}
    }

	public String getMethod()
	{
		return _method;
	}


	 public ServerResponse createReply()
	 {
		return( createReply( null ) );
	 }

	/**
	 * Creates a ServerResponse object for replying to a received request..
	 *
	 * @return	a ServerResponse.
	 */
	public ServerResponse createReply( Properties props )
	{
		
		// The reply is named after the request method, e.g. getQuote in urn:x gives
		// {urn:x}getQuoteResponse.
		QName replyQName = new QName(
			_methodURI, _method + "Response" );
		ServerResponseImpl cr;
		try {
			cr = new ServerResponseImpl( replyQName, _encoding, false, _schemaURI, _isDocument, props, _soap_env_uri, _charset );
			cr.setTypeMappingRegistry( getTypeMappingRegistry() );
		} catch ( java.io.IOException ex ) {
			throw( new ServiceException( ex.getMessage() ) );
		}
		return( cr );
	}

	/**
	 * Creates a ServerResponse object for an exception reply to a received
	 * request..
	 *
	 * @return    a ServerResponse.
	 */
	public ServerResponse createExceptionReply()
	{
		QName replyQName = new QName( _methodURI, _method + "Response" );
		ServerResponseImpl cr;
		try {
			// true marks an exception reply; it carries no extra MIME headers.
			cr = new ServerResponseImpl( replyQName, _encoding, true, _schemaURI, _isDocument, null, _soap_env_uri, _charset );
			cr.setTypeMappingRegistry( getTypeMappingRegistry() );
		} catch ( java.io.IOException ex ) {
			throw( new ServiceException( ex.getMessage() ) );
		}
		return( cr );
	}

	void setSchemaURI( String uri ) {
		_schemaURI = uri;
	}

	public String getAction() {
		return( _action );
	}

	void setAction( String action ) {
		_action = action;
	}

    protected static boolean isSOAP11(String uri)
    {
        return (uri.equalsIgnoreCase(SOAP11_ENV_URI));
    }

    protected static boolean isSOAP12(String uri)
    {
        return (uri.equalsIgnoreCase(SOAP12_ENV_URI));
    }
}
