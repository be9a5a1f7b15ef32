/*
 * Runs JAX-RPC handler chains around SOAP exchanges on the client and server sides, moving message
 * bytes and header values between the broker's portable streams, java.util.Properties and SAAJ
 * MimeHeaders. On the client, invokeClientMessageHandlers runs request handlers over the buffered
 * request, calls the transport endpoint, checks mustUnderstand headers against what the chain
 * declares, runs response handlers and builds a ClientResponse. On the server,
 * invokeServerMessageHandlers parses the request, faults on mustUnderstand headers no handler
 * declares, runs request handlers, dispatches through invokeServerEndPoint, then runs response
 * handlers and writes their result back into the ServerResponse. Because handlers may replace the
 * message, helpers hand the current message back through a one-element array.
 */
package com.syrorio.jbroker.web.core;

import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.portable.ClientRequest;
import com.syrorio.jbroker.web.portable.ClientResponse;
import com.syrorio.jbroker.web.portable.Delegate;
import com.syrorio.jbroker.web.portable.InvokeHandler;
import com.syrorio.jbroker.web.portable.OutputStream;
import com.syrorio.jbroker.web.portable.ServerResponse;
import com.syrorio.jbroker.web.spi.ProtocolHandler;
import com.syrorio.jbroker.web.spi.TransportHandler;
import com.syrorio.jbroker.web.xml.rpc.handler.soap.SOAPMessageContextImpl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerChain;
import javax.xml.rpc.handler.soap.SOAPMessageContext;
import javax.xml.rpc.soap.SOAPFaultException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

public final class MessageHandlerInvoker {

  private final static boolean _debug = false;

  private final static String HTTP_CONTENT_TYPE = "Content-Type";
  private final static String HTTP_CONTENT_LOC = "Content-Location";
  private final static String TEXT_XML = "text/xml";
  /**
   * Shared by the whole class; the static block puts a single Content-Type text/xml entry in it.
   */
  private static final MimeHeaders _httpHeaders = new MimeHeaders();
  private static final String _MustUnderstand = "MustUnderstand";
  private static final String _CHARSET = "charset";

  static {
    _httpHeaders.addHeader(HTTP_CONTENT_TYPE, TEXT_XML);
  }

  // This code is used on client side to invoke handlers on
  // the request and response messages.
  public static ClientResponse invokeClientMessageHandlers(
    ClientRequest request,
    HandlerChain handlerChain,
    TransportHandler.TransportEndpoint endpoint,
    Delegate delegate
  )
    throws IOException {
    try {
      // With no handlers the request bytes go straight to the endpoint; props is filled from the
      // request stream and then from the delegate so any session cookie travels with the content
      // type and SOAPAction.
      if (handlerChain == null || handlerChain.size() == 0) {
        Properties props = new Properties();
        transferHTTPHeaders(request, props);
        transferHTTPHeaders(delegate, props);

        // After the call props is read for set-cookie, set-cookie2, content-type and
        // content-location, so the same object carries request headers in and response headers
        // out.
        InputStream is = endpoint.invoke(request, props);
        transferHTTPHeaders(props, delegate);
        return getClientResponse(is, props, request);
      } else {
        SOAPMessage[] m = new SOAPMessage[1];

        // False means a handler stopped the chain; the message it left in m[0] becomes the
        // response and the endpoint is never called.
        if (!invokeRequestMessageHandlers(request, handlerChain, m)) {
          return getClientResponse(m[0], request);
        } else {
          // Handlers may have edited the message, so its serialized bytes and content type replace
          // the request buffer before headers are copied from it.
          if (m[0] != null)
            transferBytes(m[0], request);

          Properties props = new Properties();
          transferHTTPHeaders(request, props);
          transferHTTPHeaders(delegate, props);
          // invoke endpoint
          InputStream is = endpoint.invoke(request, props);
          transferHTTPHeaders(props, delegate);

          m[0] = null;
          //get response message back
          m[0] = getSOAPMessage(props, is);
          // fault if mandatory headers are not understood
          m[0] = checkForMustUnderstand(m[0], handlerChain);
          // invoke the response handlers
          invokeResponseMessageHandlers(m[0], handlerChain);
          // Saving makes the message's MIME headers match the handlers' edits before
          // getClientResponse reads its content type.
          m[0].saveChanges();
          return getClientResponse(m[0], request);
        }
      }
    } catch (SOAPException e) {
      // SAAJ parse and serialization errors from any step are wrapped in ServiceException.
      throw new ServiceException(e);
    }
  }

  private static boolean hasFault(SOAPMessage message)
    throws SOAPException {
    return message.getSOAPPart().getEnvelope().getBody().hasFault();
  }

  /**
   * Returns the original message unless some mustUnderstand header QName is not among those the
   * chain declares; then a new fault message replaces it. Example: header blocks {A, B} marked
   * mustUnderstand, handlers declare {A}; B remains, so the fault names B.
   */
  public static SOAPMessage checkForMustUnderstand(
    SOAPMessage message,
    HandlerChain handlerChain
  )
    throws SOAPException {
    Set mustUnderstandQNames = getMUHeaderNames(message);
    Set understoodHeaders = getUnderstoodHeaders(handlerChain);
    // getMUHeaderNames builds a new set on each call, so removeAll changes nothing outside this
    // method.
    mustUnderstandQNames.removeAll(understoodHeaders);
    if (mustUnderstandQNames.size() != 0)
      return createMustUnderstandFault(mustUnderstandQNames);
    else
      return message;
  }

  /**
   * Union of getHeaders over every handler in chain order; null arrays are skipped and duplicates
   * collapse in the HashSet. The chain must be non-null since size() is called directly.
   */
  public static Set getUnderstoodHeaders(HandlerChain handlerChain) {
    Set understoodHeaders = new HashSet();
    QName[] headerQName;
    int size = handlerChain.size();
    for (int i = 0; i < size; i++) {
      headerQName = ((Handler) handlerChain.get(i)).getHeaders();
      if (headerQName != null) {
        for (int j = 0; j < headerQName.length; j++)
          understoodHeaders.add(headerQName[j]);
      }
    }
    return understoodHeaders;
  }

  /**
   * Returns an empty set when the envelope has no Header; otherwise each child is cast to
   * SOAPHeaderElement and only namespace URI and local name form the QName, so prefixes don't
   * affect matching against handler QNames.
   */
  public static Set getMUHeaderNames(SOAPMessage message)
    throws SOAPException {
    Set MUHeaders = new HashSet();
    if (message.getSOAPPart().getEnvelope().getHeader() == null) return MUHeaders;

    Iterator iter = message.getSOAPPart().getEnvelope().getHeader().
      getChildElements();
    while (iter.hasNext()) {
      SOAPHeaderElement headerElement = (SOAPHeaderElement) iter.next();
      if (headerElement.getMustUnderstand()) {
        QName qName = new QName(
          headerElement.getElementName().getURI(),
          headerElement.getElementName().getLocalName()
        );
        MUHeaders.add(qName);
      }
    }
    return MUHeaders;
  }

  /**
   * The set must be non-empty, because next() is called without a check. The fault string carries
   * only the first QName in HashSet iteration order, so with several leftovers which one appears
   * is not fixed.
   */
  public static SOAPMessage createMustUnderstandFault(Set MUQNames)
    throws SOAPException {
    SOAPMessage message = MessageFactory.newInstance().createMessage();
    SOAPFault fault =
      message.getSOAPPart().getEnvelope().getBody().addFault();
    fault.setFaultCode(_MustUnderstand);
    fault.setFaultString((MUQNames.iterator()).next().toString());
    message.saveChanges();
    return message;
  }

  /**
   * With a null or empty chain this returns true and leaves m untouched; otherwise the stream's
   * buffered bytes and headers are parsed into a new message.
   */
  static boolean invokeRequestMessageHandlers(
    OutputStream outputStream,
    HandlerChain handlerChain,
    Object[] m
  )
    throws IOException, SOAPException {
    if (handlerChain == null)
      return true;

    if (handlerChain.size() == 0)
      return true;

    SOAPMessageContext context = getMessageContext(outputStream);
    return invokeRequestMessageHandlers(context, handlerChain, m);
  }

  /**
   * m[0] is set to the parsed message before the handlers run, so the caller holds it even if the
   * chain throws.
   */
  static boolean invokeRequestMessageHandlers(
    InputStream inputStream,
    MimeHeaders mimeHeaders,
    HandlerChain handlerChain,
    Object[] m
  )
    throws IOException, SOAPException {
    if (handlerChain == null)
      return true;

    if (handlerChain.size() == 0)
      return true;

    SOAPMessageContext context = getMessageContext(mimeHeaders, inputStream);
    m[0] = context.getMessage();
    return invokeRequestMessageHandlers(context, handlerChain, m);
  }

  /**
   * Wraps the message already in m[0] in a fresh context, so the caller must fill m[0] first.
   */
  static boolean invokeRequestMessageHandlers(
    MimeHeaders mimeHeaders,
    HandlerChain handlerChain,
    SOAPMessage[] m
  )
    throws IOException, SOAPException {
    if (handlerChain == null)
      return true;

    if (handlerChain.size() == 0)
      return true;

    SOAPMessageContext context = getMessageContext(m[0]);
    return invokeRequestMessageHandlers(context, handlerChain, m);
  }

  /**
   * Common end of the request overloads: JAXRPCException becomes SOAPException, and whatever the
   * result, the context's message is saved and written to m[0], since a handler may have edited or
   * replaced it.
   */
  static boolean invokeRequestMessageHandlers(
    SOAPMessageContext context,
    HandlerChain handlerChain,
    Object[] m
  )
    throws IOException, SOAPException {
    boolean result = false;
    try {
      result = handlerChain.handleRequest(context);
    } catch (JAXRPCException e) {
      throw new SOAPException(e);
    }

    SOAPMessage message = context.getMessage();
    message.saveChanges();
    m[0] = message;
    return result;
  }

  /**
   * writeTo serializes the whole message, attachments included, so the bytes can be replayed as a
   * stream.
   */
  public static byte[] getBytes(SOAPMessage message)
    throws IOException, SOAPException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    message.writeTo(out);
    out.flush();
    return out.toByteArray();
  }

  /**
   * The buffer is sized from outputStream.size() so copying the stream's content needs no
   * regrowth.
   */
  public static byte[] getBytes(OutputStream outputStream)
    throws IOException {
    ByteArrayOutputStream out
      = new ByteArrayOutputStream(outputStream.size());
    outputStream.writeTo(out);
    out.flush();
    return out.toByteArray();
  }

  /**
   * Replays the message's own bytes as a response, taking Content-Type with CR/LF removed and
   * Content-Location from the message so a multipart reply is split by its real boundary.
   */
  public static ClientResponse getClientResponse(
    SOAPMessage message,
    ClientRequest clientRequest
  )
    throws IOException, SOAPException {
    byte[] bytes = getBytes(message);
    InputStream is = new ByteArrayInputStream(bytes);

    String contentType
      = makeSingleLine(getContentType(message.getMimeHeaders()));
    String contentLoc
      = getContentLocation(message.getMimeHeaders());
    String charset = null;
    if (contentType != null) {
      Properties p
        = MultipartRequest.getAttributes(contentType, ";");
      charset = p.getProperty(_CHARSET);
    }
    return getClientResponse(is, clientRequest, contentType, contentLoc);
  }

  /**
   * Reads lowercase keys, the form in which the endpoint's response headers are expected in props.
   */
  public static ClientResponse getClientResponse(
    InputStream in,
    Properties props,
    ClientRequest clientRequest
  )
    throws IOException, SOAPException {

    String contentType = props.getProperty("content-type");
    String contentLocation = props.getProperty("content-location");

    String charset = null;
    if (contentType != null) {
      Properties p = MultipartRequest.getAttributes(contentType, ";");
      charset = p.getProperty(_CHARSET);
    }
    return getClientResponse(in, clientRequest, contentType, contentLocation);
  }

  public static ClientResponse getClientResponse(
    InputStream in,
    ClientRequest clientRequest,
    String contentType,
    String contentLocation
  )
    throws IOException, SOAPException {
    Reader responseReader = null;
    HashMap mimeParts = null;
    // Multipart replies are split so the root part is read as the envelope and the other parts go
    // to createResponse as attachments; otherwise mimeParts stays null.
    if (MultipartRequest.isMultipart(contentType)) {
      MultipartRequest mr =
        MultipartRequest.createMultipartRequest(in, contentType, contentLocation);
      responseReader = mr.getRoot();
      mimeParts = mr.getMIMEParts();
    } else {
      // The charset parameter of the content type picks the decoder; with none, InputStreamReader
      // uses the platform default encoding.
      String charset = getCharset(contentType);
      responseReader = (charset == null) ? 
        new InputStreamReader(in) : 
        new InputStreamReader(in, charset);
    }
    return clientRequest.createResponse(responseReader, mimeParts);
  }
  
  public static ServerResponse invokeServerMessageHandlers(
    InputStream is,
    Properties p,
    HandlerChain handlerChain,
    Provider provider,
    InvokeHandler invokeHandler
  )
    throws IOException {

    try {
      // No handlers: the raw stream goes to the endpoint and no understood header names are
      // passed.
      if (handlerChain == null || handlerChain.size() == 0) {
        // invoke endpoint
        return invokeServerEndPoint(
          p, is, provider, invokeHandler, null);
      }
      SOAPMessage[] m = new SOAPMessage[1];

      MimeHeaders mimeHeaders = getMimeHeaders(p);
      ProtocolHandler protocolHandler =
        provider.getProtocolHandler("soap");
      // The whole request is parsed up front so the mustUnderstand check runs before any handler
      // sees it.
      m[0] = getSOAPMessage(mimeHeaders, is);

      Set muHeaderNames = getMUHeaderNames(m[0]);
      Set understoodNames = getUnderstoodHeaders(handlerChain);
      muHeaderNames.removeAll(understoodNames);
      // The fault is returned at once, with no handlers and no endpoint call; its charset comes
      // from the request content type, defaulting to utf-8.
      if (muHeaderNames.size() != 0) {
        SOAPMessage sm = createMustUnderstandFault(muHeaderNames);
        String contentType = p.getProperty("content-type");
        String charset = getCharset(contentType);
        if (charset == null)
          charset = "utf-8";
        return protocolHandler.createServerResponse(getBytes(sm), charset);
      }
      boolean b = invokeRequestMessageHandlers(mimeHeaders, handlerChain, m);
      m[0].saveChanges();

      // Copies mimeHeaders into p with CR/LF stripped from each value, so the endpoint reads
      // single-line headers.
      transferHeaders(mimeHeaders, p);

      // A handler stopped the chain; the message it left, serialized, is the server response.
      if (!b) {
        String contentType = p.getProperty("content-type");
        String charset = getCharset(contentType);
        if (charset == null)
          charset = "utf-8";
        return protocolHandler.createServerResponse(getBytes(m[0]), charset);
      }
      MimeHeaders headers = m[0].getMimeHeaders();
      byte[] bytes = getBytes(m[0]);

      // The endpoint reads the handler-edited bytes rather than the original stream, and receives
      // the header names the chain declares.
      ServerResponse serverResponse = invokeServerEndPoint(
        p,
        new ByteArrayInputStream(bytes),
        provider,
        invokeHandler,
        understoodNames);
      // Puts the response's content type and any soapaction into p.
      transferHTTPHeaders(serverResponse,p);

      // invoke server-side message handlers
      m[0] = null;
      // Response handlers parse the bytes the endpoint wrote into serverResponse; m[0] then holds
      // the message the handlers left.
      invokeResponseMessageHandlers(serverResponse, handlerChain, m);
      // Saved first so the headers reflect the response handlers' edits.
      m[0].saveChanges();
      headers = m[0].getMimeHeaders();
      transferHeaders(headers, p);
      // Replaces the response buffer with the handlers' message and records its content type as
      // http.content.type.
      transferBytes(m[0], serverResponse);

      return serverResponse;
    } catch (SOAPException e) {
      throw new ServiceException(e);
    }
  }

  /**
   * Null-safe: a null content type or one without a charset attribute gives null.
   */
  static String getCharset(String contentType) {
    String charset = null;
    if (contentType != null) {
      Properties p = MultipartRequest.getAttributes(contentType, ";");
      charset = p.getProperty(_CHARSET);
    }
    return charset;
  }

  /**
   * Decodes the request (splitting multipart bodies into root envelope and MIME parts), wraps it
   * in an XML reader and hands it to the soap protocol handler with the SOAPAction, style flag,
   * parts and understood names.
   */
  public static ServerResponse invokeServerEndPoint(
    Properties p,
    InputStream is,
    Provider provider,
    InvokeHandler invokeHandler,
    Set understoodNames
  )
    throws IOException {

    // call a method on invoke handler
    Reader requestReader = null;
    String contentType = p.getProperty("content-type");
    String contentLocation = p.getProperty("content-location");
    String charset = null;
    MultipartRequest mr = null;
    HashMap mimeParts = null;

    if (MultipartRequest.isMultipart(contentType)) {
      mr =
        MultipartRequest.createMultipartRequest(is, contentType, contentLocation);
      requestReader = mr.getRoot();
      mimeParts = mr.getMIMEParts();
      charset = getCharset(contentType);
    } else {
      if (contentType != null) {
        charset = getCharset(contentType);
      }
      requestReader = (charset == null) ?
        new InputStreamReader(is) :
        new InputStreamReader(is, charset);

    }

    // A multipart root reader may already be buffered; anything else is wrapped once here.
    if (!(requestReader instanceof BufferedReader)) {
      requestReader = new BufferedReader(requestReader);
    }
    XMLReaderImpl xr = new XMLReaderImpl(requestReader);

    String protocol = "soap";

    String soapAction = p.getProperty("soapaction");
    // Without a soapaction header the value is taken from a soapaction parameter inside the
    // content type, if present.
    if (soapAction == null) {
      soapAction = extractSoapAction(contentType);
    }

    // The SOAPAction decides whether the protocol handler treats the call as document style.
    boolean doclit = invokeHandler.isDocument(soapAction);

    ProtocolHandler protocolHandler =
      provider.getProtocolHandler("soap");

    // The protocol handler always gets a charset; utf-8 is used when the content type names none.
    if (charset == null)
      charset = "utf-8";
    return protocolHandler.invoke(
      invokeHandler,
      xr,
      protocol,
      doclit,
      soapAction,
      mimeParts,
      understoodNames,
      charset);
  }

  /**
   * Converts p to MimeHeaders, runs the response handlers, then writes the header values back into
   * p.
   */
  public static boolean invokeResponseMessageHandlers(
    Properties p,
    InputStream in,
    HandlerChain handlerChain,
    Object[] m
  )
    throws IOException, SOAPException {
    MimeHeaders mimeHeaders = getMimeHeaders(p);
    boolean b = invokeResponseMessageHandlers(mimeHeaders, in, handlerChain, m);
    transferHeaders(mimeHeaders, p);
    return b;
  }

  /**
   * The response is parsed from serverResponse's buffered bytes and headers; m[0] is set before
   * and after the chain, since handlers may replace the message.
   */
  public static boolean invokeResponseMessageHandlers(
    ServerResponse serverResponse,
    HandlerChain handlerChain,
    Object[] m
  )
    throws IOException, SOAPException {
    
    SOAPMessage message =
      getSOAPMessage(serverResponse);
    m[0] = message;

    SOAPMessageContextImpl context = new SOAPMessageContextImpl();
    context.setMessage(message);
    boolean b = invokeResponseMessageHandlers(context, handlerChain);
    m[0] = context.getMessage();
    return b;
  }

  public static boolean invokeResponseMessageHandlers(
    MimeHeaders headers,
    InputStream in,
    HandlerChain handlerChain,
    Object[] m
  )
    throws IOException, SOAPException {
    SOAPMessage message = getSOAPMessage(headers, in);
    m[0] = message;

    SOAPMessageContextImpl context = new SOAPMessageContextImpl();
    context.setMessage(message);
    boolean b = invokeResponseMessageHandlers(context, handlerChain);
    m[0] = context.getMessage();
    return b;
  }

  public static boolean invokeResponseMessageHandlers(
    SOAPMessage message,
    HandlerChain handlerChain
    )
    throws IOException, SOAPException {
    return invokeResponseMessageHandlers(
      getMessageContext(message), handlerChain);
  }

  /**
   * A null or empty chain counts as success. JAXRPCException becomes SOAPException; a
   * SOAPFaultException becomes a ServiceException carrying only its message text.
   */
  public static boolean invokeResponseMessageHandlers(
    SOAPMessageContext context,
    HandlerChain handlerChain
  )
    throws IOException, SOAPException {
    if (handlerChain == null)
      return true;

    if (handlerChain.size() == 0)
      return true;

    try {
      return handlerChain.handleResponse(context);
    } catch (JAXRPCException e) {
      throw new SOAPException(e);
    } catch (SOAPFaultException e) {
      e.printStackTrace();
      throw new ServiceException(e.getMessage());
    }
  }

  /**
   * Runs the chain's handleRequest over the buffered server output; only when it returns false is
   * the buffer replaced with the handler's message, otherwise the stream keeps its bytes. The
   * stream must be an OutputStreamImpl.
   */
  public static void invokeServerResponseMessageHandlers(
    OutputStream outputStream,
    HandlerChain handlerChain
  )
    throws IOException {
    try {
      Object[] m = new Object[1];
      boolean b = invokeRequestMessageHandlers(outputStream, handlerChain, m);

      if (!b) {
        byte[] bytes = getBytes((SOAPMessage) m[0]);
        OutputStreamImpl os = (OutputStreamImpl) outputStream;
        os.reset(bytes);
      }
    } catch (SOAPException e) {
      throw new ServiceException(e);
    }
  }


  private static SOAPMessageContext getMessageContext(OutputStream os)
    throws IOException, SOAPException {
    SOAPMessage message = getSOAPMessage(os);
    SOAPMessageContextImpl context = new SOAPMessageContextImpl();
    context.setMessage(message);
    return context;
  }

  private static SOAPMessageContext getMessageContext(SOAPMessage message)
    throws IOException, SOAPException {
    SOAPMessageContextImpl context = new SOAPMessageContextImpl();
    context.setMessage(message);
    return context;
  }

  // Get a SOAP message from output stream
  private static SOAPMessage getSOAPMessage(OutputStream outputStream)
    throws IOException, SOAPException {

    // The content type comes from http.content.type, then content-type, then text/xml, and
    // soapaction is copied when present, so the parsed message gets usable MIME headers.
    Properties p = new Properties();
    transferHTTPHeaders(outputStream, p);
    MimeHeaders mimeHeaders = getMimeHeaders(p);

    ByteArrayOutputStream out
      = new ByteArrayOutputStream(outputStream.size());
    outputStream.writeTo(out);
    out.flush();
    return getSOAPMessage(
      mimeHeaders, new ByteArrayInputStream(out.toByteArray()));
  }

  private static SOAPMessageContext getMessageContext(
    MimeHeaders mimeHeaders,
    InputStream inputStream
  )
    throws IOException, SOAPException {
    SOAPMessage message = getSOAPMessage(mimeHeaders, inputStream);
    SOAPMessageContextImpl context = new SOAPMessageContextImpl();
    context.setMessage(message);
    return context;
  }

  private static SOAPMessage getSOAPMessage(
    MimeHeaders mimeHeaders,
    InputStream inputStream
  )
    throws IOException, SOAPException {
    // A new MessageFactory is obtained on every parse.
    return MessageFactory.newInstance().createMessage(mimeHeaders, inputStream);
  }

  private static SOAPMessage getSOAPMessage(
    Properties props,
    InputStream inputStream
  )
    throws IOException, SOAPException {
    MimeHeaders mimeHeaders = getMimeHeaders(props);
    return MessageFactory.newInstance().createMessage(mimeHeaders, inputStream);
  }


  // Writes a SOAPMessage into the output stream
  public static void transferBytes(SOAPMessage sm, OutputStream outputStream)
    throws IOException, SOAPException {
    // Requires an OutputStreamImpl; its content is replaced wholesale by the message bytes.
    byte[] bytes = getBytes(sm);
    OutputStreamImpl os = (OutputStreamImpl) outputStream;
    os.reset(bytes);

    String contentType = makeSingleLine(getContentType(sm.getMimeHeaders()));
    // Setting http.content.type makes transferHTTPHeaders prefer this value over content-type on
    // the next read.
    if (contentType != null)
      outputStream._getProperties().put(
        "http.content.type",
        contentType);
  }

  public static String getContentType(MimeHeaders mimeHeaders) {
    return getHeader(mimeHeaders, "content-type");
  }

  public static String getContentLocation(MimeHeaders mimeHeaders) {
    return getHeader(mimeHeaders, "content-location");
  }

  public static String getSOAPAction(MimeHeaders mimeHeaders) {
    return getHeader(mimeHeaders, "soapaction");
  }

  /**
   * Returns only the first value; a missing header or an empty value array both give null.
   */
  public static String getHeader(MimeHeaders mimeHeaders, String name) {
    String[] values = mimeHeaders.getHeader(name);
    if (values == null)
      return null;
    if (values.length == 0)
      return null;
    return values[0];
  }

  /**
   * setHeader keeps one value per key; entries with null values are skipped.
   */
  public static MimeHeaders getMimeHeaders(Properties p) {
    MimeHeaders mimeHeaders = new MimeHeaders();
    Iterator i = p.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry entry = (Map.Entry) i.next();
      String value = (String) entry.getValue();
      if (value == null)
        continue;
      mimeHeaders.setHeader((String) entry.getKey(), value);
    }
    return mimeHeaders;
  }

  public static void transferHeaders(MimeHeaders mimeHeaders, Properties p) {
    Iterator i = mimeHeaders.getAllHeaders();
    while (i.hasNext()) {
      MimeHeader mh = (MimeHeader) i.next();
      String value = mh.getValue();
      if (value == null)
        continue;
      value = makeSingleLine(value);
      p.setProperty(mh.getName(), value);
    }
  }

  /**
   * Drops every CR (13) and LF (10) so a folded value becomes one line, e.g. "a;\r\n b" becomes
   * "a; b".
   */
  public static String makeSingleLine(String header) {
    if (header == null)
      return null;

    StringBuffer sb = new StringBuffer();
    int length = header.length();
    for (int i = 0; i < length; i++) {
      char ch = header.charAt(i);
      if (ch != (char) 13 && ch != (char) 10)
        sb.append(ch);
    }
    return new String(sb);
  }

  /**
   * Content type precedence: http.content.type, then content-type, then text/xml, so p always gets
   * a content-type; soapaction is copied only if set.
   */
  public static void transferHTTPHeaders(OutputStream os, Properties p) {
    String contentType
      = (String) os._getProperties().get("http.content.type");
    if (contentType == null)
      contentType = (String) os._getProperties().get("content-type");
    if (contentType == null)
      contentType = TEXT_XML;
    p.put("content-type", contentType);

    String soapAction
      = (String) os._getProperties().get("soapaction");
    if (soapAction != null)
      p.put("soapaction", soapAction);
  }

  /**
   * A cookie is sent only when javax.xml.rpc.session.maintain is Boolean true and the delegate
   * already holds Cookies.
   */
  private static void transferHTTPHeaders(Delegate delegate, Properties props) {
    Boolean isMaintainSession;
    isMaintainSession
      = (Boolean) delegate.getProperty("javax.xml.rpc.session.maintain");
    if (isMaintainSession == null)
      return;
    if (isMaintainSession.booleanValue()) {
      Cookies cookies = (Cookies) delegate.getProperty("cookie");
      if (cookies != null)
        props.setProperty("cookie", cookies.toString());
    }
  }

  /**
   * With session maintenance on, set-cookie2 and then set-cookie values are merged into the
   * delegate's Cookies, created when absent, and stored back on the delegate.
   */
  private static void transferHTTPHeaders(Properties props, Delegate delegate) {
    Boolean isMaintainSession;
    isMaintainSession
      = (Boolean) delegate.getProperty("javax.xml.rpc.session.maintain");
    if (isMaintainSession == null)
      return;
    if (isMaintainSession.booleanValue()) {
      Cookies cookies = (Cookies) delegate.getProperty("cookie");
      if (cookies == null)
        cookies = new Cookies();
      String setCookie2Info = props.getProperty("set-cookie2");
      if (setCookie2Info != null)
        cookies.readCookieInfo(setCookie2Info);
      String setCookieInfo = props.getProperty("set-cookie");
      if (setCookieInfo != null)
        cookies.readCookieInfo(setCookieInfo);
      delegate.setProperty("cookie", cookies);
    }
  }

  /**
   * The search is case-insensitive but the value is cut from the original string and keeps its
   * case and any quotes. Example: "multipart/related; SOAPAction=urn:x; type=text/xml" gives
   * "urn:x"; with no ";" after "=" the value runs to the end.
   */
  private static String extractSoapAction(String contentType) {
    if (contentType == null)
      return null;
    String input = contentType.toLowerCase();
    int index = input.indexOf("soapaction");
    if (index == -1) // not found
      return null;
    int start = input.indexOf("=", index);
    int end = input.indexOf(";", start);
    if (end == -1) {
      end = input.length();
    }
    return contentType.substring(start + 1, end);
  }
}
