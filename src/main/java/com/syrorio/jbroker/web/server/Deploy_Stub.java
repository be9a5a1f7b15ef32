/*
 * Client stub for the Deploy port: each method sets operation-specific properties on the delegate,
 * builds a SOAP-encoded request, writes its arguments in order and sends it, and list also decodes
 * the returned String array. Construction sets schema and version properties and installs either
 * the given type mapping registry or a new default one. Server faults arriving as
 * ApplicationException become a RemoteException carrying the fault string; any other failure goes
 * through ServiceException.mapToRemote.
 */
package com.syrorio.jbroker.web.server;

import com.syrorio.jbroker.web.Binding;
import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.encoding.DefaultTypeMappingRegistry;
import com.syrorio.jbroker.web.portable.ApplicationException;
import com.syrorio.jbroker.web.portable.ClientRequest;
import com.syrorio.jbroker.web.portable.ClientResponse;
import com.syrorio.jbroker.web.portable.Stub;

import java.io.EOFException;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.xml.rpc.JAXRPCException;

public class Deploy_Stub extends Stub implements Deploy {

	private static final String portNs = "http://www.syrorio.com/jbroker/web/server";
	private static final String portName = "Deploy";

	private static final QName _portType =
		new QName("http://www.syrorio.com/jbroker/web/server", "Deploy");

	/**
	 * Passed to the base Stub; the array is empty.
	 */
	private static final Binding[] _bindings = {
										};

	/**
	 * Delegates with a null registry, which makes the other constructor create a default one.
	 */
	public Deploy_Stub() {
		this(null);
	}

	public Deploy_Stub(final DefaultTypeMappingRegistry typeMappingRegistry) {
		super(_portType, _bindings);

		// Same schema URI and version as the server skeleton's init.
		_setProperty("xmlrpc.schema.uri", (Object) "http://www.w3.org/2001/XMLSchema".intern());
		_setProperty("version", (Object) "1.1");

		try {
			DefaultTypeMappingRegistry tmr = null;

			if (typeMappingRegistry != null) {
				tmr = (DefaultTypeMappingRegistry) typeMappingRegistry;
			}
			else {
				tmr = new DefaultTypeMappingRegistry();
			}

			_setTypeMappingRegistry(tmr);
		}
		catch (Exception e) {
			// A registry failure is rethrown unchecked, so the constructor never returns a stub
			// without a registry.
			throw new JAXRPCException("failed to initialize type mapping registry: " + e.getMessage());
		}
	}

	public void deploy(String arg0, byte[] arg1)
		throws RemoteException
	{
		ClientRequest req = null;
		try {
			// Operation name, SOAP action and content type go on the delegate first; the whole
			// property set is copied into the request afterwards.
			_getDelegate().setProperty("xmlrpc.soap.operation.name", new QName("http://www.syrorio.com/jbroker/web/server", "deploy"));

					req = 
						_request("deploy",true, "http://schemas.xmlsoap.org/soap/encoding/",false,"\"http://www.syrorio.com/jbroker/web/server/deploy\"", "http://schemas.xmlsoap.org/soap/envelope/");
					_getDelegate().setProperty("soapAction", (Object) "\"http://www.syrorio.com/jbroker/web/server/deploy\"");
					String charset = "text/xml; charset=";
					String encoding = (String) _getDelegate().getProperty("jbroker.web.charset");
					// With no jbroker.web.charset property the content type becomes text/xml;
					// charset=utf-8.
					if (encoding == null) encoding = "utf-8";
					charset = charset + encoding;
					_getDelegate().setProperty("http.content.type", (Object) charset);

			// Must follow the property updates above so the request carries this operation's
			// values.
			req._setProperties(_getDelegate().getProperties());

			// Arguments are written in the order and with the types the skeleton reads them.
			req.writeObject(arg0, "http://www.w3.org/2001/XMLSchema", "string");

			req.writeObject(arg1, "http://www.w3.org/2001/XMLSchema", "base64");


			// deploy returns no value, so the reply is not read.
			ClientResponse resp = _invoke(req);
			
		}

		catch (ApplicationException e) {
			try {
				// The detail is fetched for its possible IOException only; the message uses the
				// fault string.
				e.getDetail();

				java.lang.String message = "unknown exception at server " + e.getFaultString();

				// A RemoteException thrown inside this catch block is not caught by the Throwable
				// clause below, since catch clauses of one try do not cover each other.
				throw new RemoteException(message, e);
			}
			catch (IOException ioe) {
				throw ServiceException.mapToRemote(ioe);
			}
		}

		catch (Throwable e) {
			// Every other failure, transport errors included, is converted by mapToRemote.
			throw ServiceException.mapToRemote(e);
		}
	}

	public void undeploy(String arg0)
		throws RemoteException
	{
		ClientRequest req = null;
		try {
			// Same sequence as deploy, with a single string argument.
			_getDelegate().setProperty("xmlrpc.soap.operation.name", new QName("http://www.syrorio.com/jbroker/web/server", "undeploy"));

					req = 
						_request("undeploy",true, "http://schemas.xmlsoap.org/soap/encoding/",false,"\"http://www.syrorio.com/jbroker/web/server/undeploy\"", "http://schemas.xmlsoap.org/soap/envelope/");
					_getDelegate().setProperty("soapAction", (Object) "\"http://www.syrorio.com/jbroker/web/server/undeploy\"");
					String charset = "text/xml; charset=";
					String encoding = (String) _getDelegate().getProperty("jbroker.web.charset");
					if (encoding == null) encoding = "utf-8";
					charset = charset + encoding;
					_getDelegate().setProperty("http.content.type", (Object) charset);

			req._setProperties(_getDelegate().getProperties());

			req.writeObject(arg0, "http://www.w3.org/2001/XMLSchema", "string");


			ClientResponse resp = _invoke(req);
			
		}

		catch (ApplicationException e) {
			try {
				e.getDetail();

				java.lang.String message = "unknown exception at server " + e.getFaultString();

				throw new RemoteException(message, e);
			}
			catch (IOException ioe) {
				throw ServiceException.mapToRemote(ioe);
			}
		}

		catch (Throwable e) {
			throw ServiceException.mapToRemote(e);
		}
	}

	public String[] list()
		throws RemoteException
	{
		ClientRequest req = null;
		try {
			_getDelegate().setProperty("xmlrpc.soap.operation.name", new QName("http://www.syrorio.com/jbroker/web/server", "list"));

					req = 
						_request("list",true, "http://schemas.xmlsoap.org/soap/encoding/",false,"\"http://www.syrorio.com/jbroker/web/server/list\"", "http://schemas.xmlsoap.org/soap/envelope/");
					_getDelegate().setProperty("soapAction", (Object) "\"http://www.syrorio.com/jbroker/web/server/list\"");
					String charset = "text/xml; charset=";
					String encoding = (String) _getDelegate().getProperty("jbroker.web.charset");
					if (encoding == null) encoding = "utf-8";
					charset = charset + encoding;
					_getDelegate().setProperty("http.content.type", (Object) charset);

			req._setProperties(_getDelegate().getProperties());

			// list sends no arguments; the result is read from the element named result.
			ClientResponse resp = _invoke(req);
			String [] value = null;

			try {
				value = (String[])resp.readObject( java.lang.String[].class, "result" );
			}
			catch (EOFException e) {
				throw ServiceException.mapToRemote(e);
			}


			return (String [] )value;
		}

		catch (ApplicationException e) {
			try {
				e.getDetail();

				java.lang.String message = "unknown exception at server " + e.getFaultString();

				throw new RemoteException(message, e);
			}
			catch (IOException ioe) {
				throw ServiceException.mapToRemote(ioe);
			}
		}

		catch (Throwable e) {
			throw ServiceException.mapToRemote(e);
		}
	}

}
