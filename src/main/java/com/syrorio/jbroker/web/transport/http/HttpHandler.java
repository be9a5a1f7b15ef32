/*
 * Sends a serialized client request as an HTTP POST to a binding's URL and hands back the response
 * body as a stream. A handler creates one HttpEndPoint per createEndpoint call, and stubs
 * configure it through setProperty before calling invoke. invoke fills the caller's header set,
 * opens the connection, and picks an authentication path from the stored properties. Each path
 * writes the body, and some may swap in a new connection. The response code then decides between
 * returning a stream and throwing a ServiceException. For 200 responses, the received headers are
 * copied back into the same header set.
 */
package com.syrorio.jbroker.web.transport.http;

import com.syrorio.jbroker.util.Base64Encoder;
import com.syrorio.jbroker.web.Binding;
import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.ServiceObject;
import com.syrorio.jbroker.web.core.Constants;
import com.syrorio.jbroker.web.core.MultipartRequest;
import com.syrorio.jbroker.web.portable.ClientRequest;
import com.syrorio.jbroker.web.portable.Stub;
import com.syrorio.jbroker.web.spi.TransportHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.AccessException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class HttpHandler implements TransportHandler, Constants
{
	/**
	 * Outgoing Content-Type used when the request properties give no "http.content.type"; the next
	 * two are prefixes a response must start with to be accepted.
	 */
	private static final String CONTENT_TYPE = "text/xml; charset=utf-8";
	private static final String RECV_CONTENT_TYPE = "text/xml";
	private static final String APPL_SOAP_XML = "application/soap+xml";
	private static final boolean _debug = false;

	public HttpHandler(Properties properties)
	{
		// setFollowRedirects is a static, JVM-wide switch, so it affects every HttpURLConnection
		// in the process, not just this transport.
		if (!Util.isJDK13())
		{
			HttpURLConnection.setFollowRedirects(true);
		}
	}

	public String getProtocol()
	{
		return "http";
	}

	public TransportHandler.TransportEndpoint createEndpoint(ServiceObject service) throws MalformedURLException
	{
		// A fresh endpoint is built on every call, so properties set on one endpoint do not carry
		// over to the next.
		return new HttpEndPoint(service._getCurrentBinding());
	}

	public TransportHandler.TransportEndpoint createEndpoint(Binding binding) throws MalformedURLException
	{
		return new HttpEndPoint(binding);
	}

	private static class HttpEndPoint implements TransportHandler.TransportEndpoint
	{
		private final URL _url;
		private String _auth;
		private int _scheme;
		private String _user;
		private String _pass;

		// Authentication Scheme
		private static final int BASIC = 1;
		/**
		 * invoke's switch matches the Integer stored under "jbroker.web.http.auth.scheme" against
		 * these codes; any other value falls to the default branch, which sends the body with no
		 * authentication.
		 */
		private static final int DIGEST = 2;
		private static final int NTLM = 3;
		private static final int OTHER = -1;    // user defined class to handle authentication scheme

		HttpEndPoint(Binding binding) throws MalformedURLException
		{
			_scheme = BASIC;

			String urlStr = binding .getURLStr();

			if (urlStr .length() > 5 && "https".equalsIgnoreCase(urlStr .substring(0, 5)))
			{
				// make sure that the HttpsHandler has been installed
				HttpsHandler.init();
			}
			_url = new URL(urlStr);
		}

		// List of properties Stubs can set on TransportHandler
		private HashMap _properties = new HashMap();
		private static final String _USER_ID = "user.id";

		public void setProperty(String key, Object value)
		{
			_properties .put(key, value);
		}

		/**
		 * The JAX-RPC soapaction property takes precedence over "soapaction"; these values and
		 * Content-Length (the request's size()) overwrite any entries of the same name already in
		 * headers.
		 */
		public static void transferHttpHeaders(ClientRequest clientRequest, Properties headers) throws IOException
		{
			Map props = clientRequest._getProperties();

			if (props != null)
			{
				String soapAction = (String)props.get("javax.xml.rpc.soap.http.soapaction.uri");
				if (soapAction == null)
				{
					soapAction = (String)props.get("soapaction");
				}
				if (soapAction != null)
				{
					headers.setProperty("soapAction", soapAction);
				}
			}

			String contentType = null;
			if (props != null)
				contentType = (String)props.get("http.content.type");
			if (contentType == null)
				contentType = CONTENT_TYPE;
			headers.setProperty("Content-Type", contentType);

			headers.setProperty("Content-Length", Integer.toString(clientRequest.size()));
		}

		private void setHeaders(HttpURLConnection urlCon, Properties headers)
		{
			Iterator i = headers.entrySet().iterator();
			while (i.hasNext())
			{
				Map.Entry entry = (Map.Entry) i.next();
				// Both key and value are cast to String, so a non-String entry put into the
				// Properties causes a ClassCastException, which invoke rethrows unchanged.
				urlCon.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
			}
		}


		/**
		 * Checks if the properties contain any authentication credentials
		 */
		private static boolean hasCredentials(Map params)
		{
			// Only the presence of a username or "user.id" is checked; a password is not required
			// here, but addBasicAuthentication adds a header only when both username and password
			// exist.
			if (params .get("javax.xml.rpc.security.auth.username") != null)
			{
				return true;
			}

			if (params .get(_USER_ID) != null)
			{
				return true;
			}

			return false;
		}


		public InputStream invoke(ClientRequest clientRequest, Properties headers)
		{
			OutputStream os = null;
			HttpURLConnection urlCon = null;

			try
			{
				transferHttpHeaders(clientRequest, headers);

				urlCon = Util.getConnection(_url, HttpData.POST);

				setHeaders(urlCon, headers); // send all headers

				Integer scheme = (Integer) _properties .get("jbroker.web.http.auth.scheme");
				if (scheme == null)
				{
					if (hasCredentials(_properties))
					{
						// assume basic authentication if credentials exist and the auth scheme is not already set
						scheme = Stub.BASIC_AUTH_SCHEME;
					}
				}
				// When a scheme is set, its branch is responsible for writing the body, and the
				// digest, NTLM and custom authenticators return the connection whose response code
				// is read below.
				if (scheme != null)
				{
					switch (scheme.intValue())
					{
						case OTHER:
							urlCon = addOtherAuthentication(_properties, clientRequest, urlCon, headers);
							break;

						case BASIC:
							addBasicAuthentication(_properties, clientRequest, urlCon, headers);
							break;

						case DIGEST:
 							urlCon = addDigestAuthentication(_properties, clientRequest, urlCon, headers);
							break;

						case NTLM:
							urlCon = addNTLMAuthentication(_properties, clientRequest, urlCon, headers);
							break;

						default:
							os = urlCon.getOutputStream();
							clientRequest.writeTo(os);
					}
				}
				else
				{
					os = urlCon.getOutputStream();
					clientRequest .writeTo(os);
				}

				int status;

				// getResponseCode completes the exchange if it is still pending and blocks until
				// the status line arrives.
				status = urlCon.getResponseCode();

				switch (status)
				{
					case HttpURLConnection.HTTP_OK:
                        return createInputStream(urlCon, headers);

					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						// A SOAP fault arrives with status 500, so its error body is returned for
						// the caller to parse, just like a normal reply.
						if (urlCon.getErrorStream() != null)
						{
							return urlCon.getErrorStream();
						}
						else
						{
							throw new ServiceException(new RemoteException(getErrorMessage(urlCon, status)));
						}

					case HttpURLConnection.HTTP_UNAUTHORIZED:
					case HttpURLConnection.HTTP_FORBIDDEN:
						throw new ServiceException(new AccessException(getErrorMessage(urlCon, status)));

					case HttpURLConnection.HTTP_NOT_FOUND:
						throw new ServiceException(new NoSuchObjectException(getErrorMessage(urlCon, status)));
					default:
						throw new ServiceException(new RemoteException(getErrorMessage(urlCon, status)));
				}
			}
			catch (RuntimeException ex)
			{
				// Unchecked exceptions pass through as-is, so only checked ones such as
				// IOException get wrapped in a ServiceException.
				throw ex;
			}
			catch (Exception e)
			{
				throw new ServiceException(e);
			}
			finally
			{
				try
				{
					// Only the request stream is closed; the connection must stay usable because
					// the returned InputStream reads from it.
					if (os != null) os.close();
				}
				catch (Throwable doNothing) {}
			}
			// NOTE: HttpURLConnection instance is not to be closed....
		}


		private void addBasicAuthentication (HashMap properties, ClientRequest clientRequest, HttpURLConnection huc, Properties headers)
			throws IOException
		{
			String user = (String) properties .get("javax.xml.rpc.security.auth.username");
			String pass = (String) properties .get("javax.xml.rpc.security.auth.password");
			if (user != null && pass != null)
			{
				String unp = user + ":" + pass;
				// The header has to be set before getOutputStream opens the connection. For
				// example, user "a" and pass "b" give "a:b" and "Basic YTpi"; getBytes uses the
				// platform default charset.
				huc .setRequestProperty ("Authorization", "Basic " + Base64Encoder .encode (unp .getBytes ()));
			}
			clientRequest .writeTo (huc .getOutputStream ());
		}


		private HttpURLConnection addDigestAuthentication (HashMap properties, ClientRequest clientRequest, HttpURLConnection huc, Properties headers)
			throws IOException
		{
			// The body is buffered as a byte array instead of being streamed, and is passed to the
			// authenticator together with the URL, the connection and the headers.
			HttpData httpData = new HttpData (_url, huc, HttpData.POST, headers, clientRequest .toByteArray());

			DigestAuthenticator authenticator = DigestAuthenticator .getInstance ();

			return authenticator .authenticate (httpData, properties);
		}


		private HttpURLConnection addNTLMAuthentication (HashMap properties, ClientRequest clientRequest, HttpURLConnection huc, Properties headers)
			throws IOException
		{
			HttpData httpData = new HttpData (_url, huc, HttpData.POST, headers, clientRequest .toByteArray());

			NTLMAuthenticator authenticator = NTLMAuthenticator .getInstance ();

			return authenticator .authenticate (httpData, properties);
		}


		private HttpURLConnection addOtherAuthentication (HashMap properties, ClientRequest clientRequest, HttpURLConnection huc, Properties headers)
			throws IOException
		{
			// The handler object must be stored under this key before invoke; if it is absent, the
			// authenticate call throws NullPointerException.
			HttpClientAuthenticator authenticator = (HttpClientAuthenticator) properties .get ("jbroker.web.http.auth.scheme.handler");

			HttpData httpData = new HttpData (_url, huc, HttpData.POST, headers, clientRequest .toByteArray());

			return authenticator .authenticate (httpData, properties);
		}


		private String getErrorMessage(HttpURLConnection urlCon, int status) throws IOException
		{
			// For example "HTTP 404 Not Found".
			return "HTTP "+status+" "+urlCon.getResponseMessage();
		}


		private InputStream createInputStream(HttpURLConnection urlCon, Properties headers) throws IOException
		{
			// chk content encoding and type

			boolean multipart = false;
			boolean err = true;
			String contentType = urlCon.getContentType();

			if (contentType != null)
			{
				contentType = contentType.trim();

				multipart = MultipartRequest.isMultipart(contentType);
				// Accepted types are a "text/xml" prefix, a multipart type, or an
				// "application/soap+xml" prefix; startsWith is case-sensitive, so "Text/XML" is
				// rejected.
				err = !contentType.startsWith(RECV_CONTENT_TYPE) && !multipart;

				if (err)
				{
					// also accept application/soap+xml
					err = !contentType.startsWith(APPL_SOAP_XML);
				}
			}
			else
			{
				err = true;
			}

			if (err)
			{
				// The message includes up to 512 characters of the body, e.g. an HTML error page
				// sent with "text/html".
				throw new IOException("bad content type = " + contentType +
					"; Received Content:\n" + getContent(urlCon.getInputStream()));
			}
			else
			{
				//
				// parse charset
				//
				String charEnc = "utf-8";
				int pos = contentType.indexOf("charset=");
				if (pos != -1)
				{
					// Takes everything after "charset=" to the end. For example 'text/xml;
					// charset="UTF-8"' yields '"UTF-8"', and the quote handling below reduces it
					// to UTF-8.
					charEnc = contentType.substring((pos + 8));
				}
				if (charEnc.charAt(0) == '\"')
				{
					// starts with '"'; so ends with '"'
					pos = charEnc.indexOf('\"', 1);
					if (pos != -1)
					{
						charEnc = charEnc.substring(1, pos);
					}
				}
				urlCon.getContentLength();
			}


			if (headers != null)
			{
				// Properties keys are case-sensitive, so both spellings are removed before the
				// received type is stored under the lowercase key.
				headers .remove("content-type");
				headers .remove("Content-Type");
				headers .remove("content-type");
				headers .setProperty("content-type", contentType);

				// Content-location and cookies are handed back through headers so the caller can
				// see them.
				String attr = urlCon.getHeaderField("content-location");
				if (attr != null)
				{
					headers.setProperty("content-location", attr);
				}

				attr = urlCon.getHeaderField("set-cookie2");
				if (attr != null)
				{
					headers.setProperty("set-cookie2", attr);
				}

				attr = urlCon.getHeaderField("set-cookie");
				if (attr != null)
				{
					headers.setProperty("set-cookie", attr);
				}

			}

			return urlCon.getInputStream();
		}
	} // HttpEndPoint

	private static String getContent(InputStream in) throws IOException
	{
		// InputStreamReader here decodes with the platform default charset.
		return getContent(new InputStreamReader(in));
	}

	private static String getContent(Reader in) throws IOException
	{
		StringWriter out = new StringWriter();
		char[] buf = new char[512];
		// A single read of at most 512 chars: an empty body throws, and if a second read still
		// finds data, " ...\n" marks the text as cut short.
		int i = in.read(buf, 0, 512);
		if (i == -1)
		{
			throw new IOException("no data available");
		}
		out.write(buf, 0, i);
		if (in.read(buf, 0, 512) != -1)
		{
			out.getBuffer().append(" ...\n");
		}
		return out.toString();
	}
}
