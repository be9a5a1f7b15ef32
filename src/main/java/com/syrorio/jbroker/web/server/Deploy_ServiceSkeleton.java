/*
 * Server-side dispatcher for the three Deploy operations: it maps each incoming SOAP request to an
 * operation index, reads the SOAP-encoded arguments, calls the abstract Deploy method a subclass
 * supplies, and builds the reply. The index comes from the SOAP action first, then the action
 * wrapped in quotes, then the operation name. Any Throwable in that path, including an unroutable
 * request or an exception from the operation, is caught and returned as an exception reply.
 */
package com.syrorio.jbroker.web.server;

import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.portable.ServerRequest;
import com.syrorio.jbroker.web.portable.ServerResponse;
import com.syrorio.jbroker.web.portable.ServletSkeleton;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * Abstract because the three Deploy methods are left to a concrete subclass; this class only
 * decodes requests and encodes replies.
 */
public abstract class Deploy_ServiceSkeleton 
	extends ServletSkeleton 
	implements Deploy
{
	private static final String portNs = "http://www.syrorio.com/jbroker/web/server";
	private static final String portName = "Deploy";

	private static final QName _portType =
		new QName("http://www.syrorio.com/jbroker/web/server", "Deploy");

	public Deploy_ServiceSkeleton() {
		super(_portType);
	}

	private static Map _atable = new HashMap();

	static {

		// Keys include the surrounding quotes, as the stub and the dynamic Calls send them;
		// indices must agree with _mtable and the switch cases.
		_atable.put( "\"http://www.syrorio.com/jbroker/web/server/deploy\"", new Integer(0));
		_atable.put( "\"http://www.syrorio.com/jbroker/web/server/undeploy\"", new Integer(1));
		_atable.put( "\"http://www.syrorio.com/jbroker/web/server/list\"", new Integer(2));

	}

	/**
	 * Sets the same schema URI and version properties the stub sets on the client side.
	 */
	public void init() throws ServletException {
		_setProperty("xmlrpc.schema.uri", "http://www.w3.org/2001/XMLSchema");
		_setProperty("version", "1.1");
	}

	/* maps operation names to dispatch indices */

	private static Map _mtable;

	static {
		_mtable = new HashMap();

		_mtable.put("deploy", new Integer(0));
		_mtable.put("undeploy", new Integer(1));
		_mtable.put("list", new Integer(2));

	}

	public ServerResponse _invoke(ServerRequest request)
		throws IOException
	{
		ServerResponse response = null;
		String encoding = "soap";
		String schemaType = "literal";

		try {

			Integer tid = null;
			String action = request.getAction();

			if (action != null) {
				tid = (Integer) _atable.get(action);
			}

			// try again with the action quoted

			if (tid == null) {
				// An action that arrives unquoted misses the first lookup; wrapping it in quotes
				// makes it match the stored key, while a null action becomes the quoted text null
				// and matches nothing.
				String qq = new StringBuffer().append("\"").append(action).append("\"").toString();
				tid = (Integer) _atable.get(qq);
			}

			if (tid == null) {
				String method = request.getMethod();
				if (method == null) {
					// A request without a method name looks up a placeholder that is not in the
					// table, so it ends at case -1.
					method = "___void";
				}
				tid = (Integer) _mtable.get(method);
			}

			// Unmatched requests reach -1 and throw; the catch below turns that into an exception
			// reply.
			switch ((tid == null) ? -1 : tid.intValue()) {
			case -1: 
				{
					throw new ServiceException("unable to dispatch SOAP request");
				}
			case 0 :
				{

				request.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");


					/* parameter names and order */

					// String arg0
					// byte [] arg1

					/* process each parameter */

					String _arg0 = null;

					try {
						// Arguments are read by name in declared order; running out of input
						// becomes a remote exception.
						_arg0 = (String)request.readObject(java.lang.String.class, "arg0");
					}
					catch (EOFException e) {
						throw ServiceException.mapToRemote(e);
					}

					byte[] _arg1 = null;

					try {
						_arg1 = (byte[])request.readObject(byte[].class, "arg1");
					}
					catch (EOFException e) {
						throw ServiceException.mapToRemote(e);
					}

					// deploy runs only after both arguments are decoded; it returns nothing, so
					// the reply carries no value.
					deploy( _arg0, _arg1 );


					/* build the response message */

					response = request.createReply();
					
				request.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

					break;

				}
			case 1 :
				{

				request.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");


					/* parameter names and order */

					// String arg0

					/* process each parameter */

					String _arg0 = null;

					try {
						_arg0 = (String)request.readObject(java.lang.String.class, "arg0");
					}
					catch (EOFException e) {
						throw ServiceException.mapToRemote(e);
					}

					undeploy( _arg0 );


					/* build the response message */

					response = request.createReply();
					
				request.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

					break;

				}
			case 2 :
				{

				request.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

					



					String[] _result = null;

					// The array from list is written under the same type QName the dynamic Call
					// declares as its return type.
					_result = list( );


					/* build the response message */

					response = request.createReply();
					
				request.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");

 				/* write the result */

					// String[] _result
					
					response.writeObject(_result, "http://www.lang.java", "String");

					break;

				}
			}
		}

		catch (Throwable e) {

			// Stack traces print only when the SOAP_DEBUG system property is set, to any value.
			if (System.getProperty("SOAP_DEBUG") != null) {
				e.printStackTrace();
			}

			// The exception reply replaces any response built before the failure.
			response = request.createExceptionReply();
			
			response.writeException(e, null, "exception");

		}

		return response;
	}

	/**
	 * Returns false for every action, so all operations are handled as rpc style.
	 */
	public boolean isDocument(String action) {
		boolean document = false;



		return document;
	}
}
