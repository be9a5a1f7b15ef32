package com.syrorio.jbroker.web.core;

import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.ServiceObject;
import com.syrorio.jbroker.web.portable.InvokeHandler;
import com.syrorio.jbroker.web.portable.ServerResponse;
import com.syrorio.jbroker.web.portable.ServletSkeleton;
import com.syrorio.jbroker.web.portable.Skeleton;
import com.syrorio.jbroker.web.portable.Stub;
import com.syrorio.jbroker.web.xml.rpc.handler.HandlerChainImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.rpc.handler.HandlerChain;

/**
 * Servlet delegate: runs SOAP requests posted to a skeleton through the server handler chain and
 * writes the reply back. Generated skeletons override init() without calling super.init(), so
 * the provider is also looked up on first use.
 */
public class ServletDelegateImpl implements ServletSkeleton.ServletDelegate {

  public ServletDelegateImpl() {
    super();
  }

  public void setHandler(InvokeHandler s) {
    _handler = s;
  }

  /**
   * The handler must be a Skeleton. Util.loadStub finds the stub class from the skeleton's class
   * name.
   */
  public Stub getStub() throws ClassNotFoundException {
    return Util.loadStub((Skeleton) _handler);
  }

  /**
   * Created on first call. Keys not set here fall back to Provider.DEFAULT_PROPS, which is shared
   * and not copied.
   */
  public synchronized Properties getProperties() {
    if(_properties == null) {
      _properties = new Properties(Provider.DEFAULT_PROPS);
    }
    return _properties;
  }

  public void init() throws ServletException {
    initProvider();
  }

  /**
   * Called from init() and again on every invoke(), so a skeleton whose init() skips this still
   * gets a provider. The handler must be a ServiceObject. If no provider has that name, _provider
   * stays null and the next call looks it up again.
   */
  private synchronized Provider initProvider() {
    if(_provider == null) {
      String providerName = (String) ((ServiceObject) _handler)._getProperty("xmlrpc.provider");
      _provider = Provider.getProvider(providerName);
      if(_provider == null)
        throw new ServiceException("no provider \"" + providerName + "\"");
    }
    return _provider;
  }

  /**
   * Answers a GET with a short plain-text note: the endpoint only takes SOAP requests by POST.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    response.setContentType("text/plain; charset=utf-8");
    response.getWriter().println(((ServiceObject) _handler)._getPortType()
      + ": SOAP endpoint; send requests by HTTP POST");
  }

  /**
   * The request headers go to the handlers with lower-case names; the reply carries the content
   * type the response holds.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    Properties metaInf = new Properties();
    // Header names are lower-cased so handlers find e.g. "content-type" whatever case the client
    // sent. getHeader gives only the first value of a repeated header.
    for(Enumeration e = request.getHeaderNames(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      String value = request.getHeader(name);
      if(value != null)
        metaInf.setProperty(name.toLowerCase(), value);
    }

    ServerResponse ret = invoke(metaInf, request.getInputStream());

    // invoke() has replaced the request headers in metaInf with the reply's, so this is the
    // reply's content type.
    String ct = metaInf.getProperty("content-type");
    response.setContentType(ct != null ? ct : DEFAULT_CONTENT_TYPE);
    response.setContentLength(ret.size());
    OutputStream out = response.getOutputStream();
    ret.writeTo(out);
    out.flush();
  }

  public ServerResponse invoke(Properties metaInf, InputStream in)
    throws IOException {
    ServerResponse ret = MessageHandlerInvoker.
      invokeServerMessageHandlers(in, metaInf, _handlerChain, initProvider(),
          _handler);
    // metaInf is reused to return the response headers.
    metaInf.clear();

    // Only the reply's http.content.type property becomes a header. A reply without properties
    // gets none, and doPost falls back to DEFAULT_CONTENT_TYPE.
    Map rProps = ret._getProperties();
    String ct = (rProps == null) ? null : (String) rProps.get("http.content.type");
    if(ct != null)
      metaInf.setProperty("content-type", ct);
    metaInf.put("content-length", String.valueOf(ret.size()));
    return ret;
  }

  public void setHandlerChain(List handlerChain) {
    // A replaced chain is destroyed. Until a chain is set, invoke() passes null.
    if(_handlerChain != null) _handlerChain.destroy();
    _handlerChain = new HandlerChainImpl(handlerChain);
  }

  private static final String DEFAULT_CONTENT_TYPE = "text/xml; charset=utf-8";

  private InvokeHandler _handler;
  private Provider _provider;
  private Properties _properties;
  private HandlerChain _handlerChain;
}
