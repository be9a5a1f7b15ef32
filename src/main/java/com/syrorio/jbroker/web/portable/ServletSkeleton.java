/*
 * Runs a generated service skeleton as an HTTP servlet. Servlet init, GET, POST and most Skeleton
 * calls are passed to a ServletDelegate that the constructor loads reflectively by class name.
 * Before forwarding, each GET or POST records the endpoint URL, once and from the first request
 * only, because _getCurrentBinding needs it to build the "soap" binding. POST also stores its
 * request in a per-thread endpoint context, so code running on that thread can reach the caller's
 * principal, roles and session. Subclasses provide the request-level _invoke.
 */
package com.syrorio.jbroker.web.portable;

import com.syrorio.jbroker.web.Binding;
import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.encoding.DefaultTypeMappingRegistry;
import com.syrorio.jbroker.web.mapping.TypeMapper;
import com.syrorio.jbroker.web.portable.annotation.ClassInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.Principal;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerChain;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.rpc.server.ServletEndpointContext;

public abstract class ServletSkeleton extends HttpServlet
  implements Skeleton
{
  private Stub _stub;
  private String _urlStr;
  private Binding _binding;
  private TypeMappingRegistry _typeMappingRegistry;
  /**
   * One instance is shared by every thread, but each thread sees only the request it stored.
   */
  private final ServletEndpointContextImpl _endpointContext = new ServletEndpointContextImpl();

  private final QName _portType;
  private final ServletDelegate _delegate;
  private ClassInfo _info;
  private List _handlerChain;

  private static final boolean _debug = false;
  private static final String DEFAULT_DELEGATE = "com.syrorio.jbroker.web.core.ServletDelegateImpl";

  /**
   * Loads the delegate in the same way as the message-driven skeleton. Any Throwable is printed
   * and leaves the delegate null, so init, doGet, doPost and the other forwarding methods then
   * throw NullPointerException.
   */
  protected ServletSkeleton(QName portType)
  {
    this._portType = portType;
    ServletDelegate delegate = null;
    try {
      // Prefer the context class loader, fall back to the defining loader
      ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
      Class delegateClass = null;
      try {
        delegateClass = Class.forName(DEFAULT_DELEGATE, true, contextLoader);
      }
      catch (ClassNotFoundException notFound) {
        delegateClass = Class.forName(DEFAULT_DELEGATE);
      }
      // Requires an accessible no-argument constructor and a class that implements
      // ServletDelegate.
      delegate = (ServletDelegate)delegateClass.newInstance();
      delegate.setHandler(this);
    }
    catch (Throwable error) {
      error.printStackTrace();
    }
    this._delegate = delegate;
  }

  public abstract ServerResponse _invoke(ServerRequest request)
    throws IOException;

  public TypeMapper _getTypeMapper()
  {
    throw new Error("use getTypeMappingRegistry()");
  }

  public void _setTypeMapper(TypeMapper mapper) {
    this._typeMappingRegistry = new DefaultTypeMappingRegistry(mapper);
  }

  public TypeMappingRegistry _getTypeMappingRegistry() {
    return this._typeMappingRegistry;
  }
  public void _setTypeMappingRegistry(TypeMappingRegistry registry) {
    this._typeMappingRegistry = registry;
  }

  /**
   * Built from the delegate on the first call and cached after that; the inner null check stops
   * two racing threads from each creating a stub.
   */
  public Stub _getStub() {
    if (this._stub == null)
    {
      synchronized (this) {
        if (this._stub == null)
          try {
            this._stub = this._delegate.getStub();
          }
          catch (ClassNotFoundException notFound)
          {
            // Only the message of the ClassNotFoundException is kept.
            throw new ServiceException(notFound.getMessage());
          }
      }
    }
    return this._stub;
  }

  public Reference getReference()
    throws NamingException
  {
    return _getStub().getReference();
  }

  public QName _getPortType() {
    return this._portType;
  }

  public Binding[] _getBindings() {
    return new Binding[] { _getCurrentBinding() };
  }

  /**
   * Throws ServiceException until a GET or POST has recorded the URL. After that, the binding is
   * created once and cached, so it always reflects the first request's URL.
   */
  public Binding _getCurrentBinding()
    throws ServiceException
  {
    if (this._binding == null)
    {
      synchronized (this) {
        if (this._binding == null) {
          if (this._urlStr == null) {
            throw new ServiceException("servlet not activated yet");
          }
          this._binding = new Binding("soap", this._urlStr);
        }
      }
    }
    return this._binding;
  }

  public void _setCurrentBinding(Binding binding) throws MalformedURLException
  {
    throw new Error("not allowed to change binding on skeleton");
  }

  public Object _getProperty(String key) {
    return this._delegate.getProperties().getProperty(key);
  }

  /**
   * Returns the previous value for the key, or null if it had none.
   */
  public String _setProperty(String key, String value) {
    return (String)this._delegate.getProperties().setProperty(key, value);
  }

  // Remembers the endpoint URL from the first request received
  private void setURL(HttpServletRequest request)
  {
    if (this._urlStr == null)
      synchronized (this) {
        if (this._urlStr == null)
          this._urlStr = new String(HttpUtils.getRequestURL(request));
      }
  }

  public void init()
    throws ServletException
  {
    this._delegate.init();
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    setURL(request);
    this._delegate.doGet(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // Stored before forwarding so that code the delegate runs on this thread sees this request
    // through the endpoint context.
    this._endpointContext.setRequest(request);
    setURL(request);
    this._delegate.doPost(request, response);
  }

  /**
   * Reports false for every SOAP action unless a subclass overrides it.
   */
  public boolean isDocument(String soapAction)
  {
    return false;
  }

  public void _setHandlerChain(List handlerChain)
  {
    this._handlerChain = handlerChain;
    // Kept locally for _getHandlerChain and also handed to the delegate.
    this._delegate.setHandlerChain(handlerChain);
  }

  public List _getHandlerChain() {
    return this._handlerChain;
  }

  public ServerResponse _invoke(Properties properties, java.io.InputStream in) throws IOException
  {
    return this._delegate.invoke(properties, in);
  }

  public void _setHandlerChain(HandlerChain handlerChain)
  {
  }

  public void _setClassInfo(ClassInfo info)
  {
  }

  public ClassInfo _getClassInfo()
  {
    return null;
  }

  public QName _getOperationName() {
    return null;
  }

  /**
   * Always the same shared instance, whose answers depend on the calling thread.
   */
  protected ServletEndpointContext getEndpointContext()
  {
    return this._endpointContext;
  }

  /**
   * Its getters read the request stored by the current thread's most recent doPost. doGet does not
   * store one, and on a thread that has never posted the ThreadLocal holds null, so these getters
   * throw NullPointerException.
   */
  private static final class ServletEndpointContextImpl
    implements ServletEndpointContext
  {
    // Each thread serves one request at a time, so it keeps its own.
    private final ThreadLocal _request = new ThreadLocal();

    public MessageContext getMessageContext()
    {
      return null;
    }

    public Principal getUserPrincipal() {
      return ((HttpServletRequest)this._request.get()).getUserPrincipal();
    }

    public HttpSession getHttpSession() {
      // HttpServletRequest.getSession() creates a session if the caller has none.
      return ((HttpServletRequest)this._request.get()).getSession();
    }

    public ServletContext getServletContext()
    {
      // Also goes through getSession(), so this call can create a session just to reach the
      // ServletContext.
      return ((HttpServletRequest)this._request.get()).getSession().getServletContext();
    }

    public void setRequest(HttpServletRequest request) {
      this._request.set(request);
    }

    public boolean isUserInRole(String role) {
      return ((HttpServletRequest)this._request.get()).isUserInRole(role);
    }
  }

  /**
   * Interface of the reflectively loaded implementation that serves the HTTP requests and
   * invocations.
   */
  public static abstract interface ServletDelegate
  {
    public abstract void setHandler(InvokeHandler handler);

    public abstract Stub getStub()
      throws ClassNotFoundException;

    public abstract void init()
      throws ServletException;

    public abstract void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException;

    public abstract void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException;

    public abstract Properties getProperties();

    public abstract void setHandlerChain(List handlerChain);

    public abstract ServerResponse invoke(Properties properties, java.io.InputStream in)
      throws IOException;
  }
}

class ServletSkeleton$1
{

}
