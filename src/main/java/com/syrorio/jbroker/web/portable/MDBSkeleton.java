/*
 * Runs a generated service skeleton as a message-driven EJB. The constructor loads an MDBDelegate
 * implementation by class name, and almost every Skeleton, EJB lifecycle and MessageListener call
 * is then forwarded to it. The skeleton itself keeps the port type, the handler chain, the type
 * mapping registry, and a stub and "jms" binding that are each built on first use. It also caches
 * a chain of JMS objects in protected fields: getProducer builds or reuses a session, which builds
 * or reuses a connection, which builds or reuses a connection factory. Subclasses supply init,
 * isDocument and the request-level _invoke.
 */
package com.syrorio.jbroker.web.portable;

import com.syrorio.jbroker.web.Binding;
import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.encoding.DefaultTypeMappingRegistry;
import com.syrorio.jbroker.web.mapping.TypeMapper;
import com.syrorio.jbroker.web.portable.annotation.ClassInfo;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.JMQTopicConnectionFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Properties;

import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.servlet.ServletException;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerChain;

public abstract class MDBSkeleton
  implements MessageDrivenBean, MessageListener, Skeleton
{
  private final QName _portType;
  private final MDBDelegate _delegate;
  private Stub _stub;
  private Binding _binding;
  private ClassInfo _info;
  /**
   * Kept here so _getHandlerChain can return it; the same list is also handed to the delegate.
   */
  private List _handlerChain;
  private TypeMappingRegistry _typeMappingRegistry;
  /**
   * Kind codes for the JMS getters below. Once a cached object exists to check, any other value
   * makes the array lookup throw ArrayIndexOutOfBoundsException.
   */
  public static final int QUEUE = 0;
  public static final int TOPIC = 1;
  // The following arrays are indexed by QUEUE / TOPIC
  private static final Class[] _factoryClz = { QueueConnectionFactory.class, TopicConnectionFactory.class };

  private static final Class[] _connClz = { QueueConnection.class, TopicConnection.class };

  private static final Class[] _sessionClz = { QueueSession.class, TopicSession.class };

  /**
   * Each entry is tested with isAssignableFrom, so a cached object is reused for a kind whenever
   * its class implements that kind's interface.
   */
  private static final Class[] _producerClz = { QueueSender.class, TopicPublisher.class };

  private static final boolean _debug = false;
  private static final String DEFAULT_DELEGATE = "com.syrorio.jbroker.web.core.MDBDelegateImpl";
  /**
   * These fields form one chain, each built from the one above it. A single set of fields serves
   * both kinds, so asking for the other kind replaces the cached objects.
   */
  protected ConnectionFactory _factory;
  protected Connection _connection;
  protected Session _session;
  protected MessageProducer _producer;

  /**
   * Loads and instantiates the delegate reflectively, then registers this skeleton with it as its
   * InvokeHandler.
   */
  protected MDBSkeleton(QName portType)
  {
    this._portType = portType;
    MDBDelegate delegate = null;
    try
    {
      // Prefer the context class loader, fall back to the defining loader
      ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
      Class delegateClass = null;
      try
      {
        // The true argument runs the delegate's static initialisers as the class is loaded.
        delegateClass = Class.forName(DEFAULT_DELEGATE, true, contextLoader);
      }
      catch (ClassNotFoundException notFound)
      {
        delegateClass = Class.forName(DEFAULT_DELEGATE);
      }
      // Needs an accessible no-argument constructor, and the cast fails unless the loaded class
      // implements MDBDelegate.
      delegate = (MDBDelegate)delegateClass.newInstance();
      delegate.setHandler(this);
    }
    catch (Throwable error)
    {
      // Any Throwable is printed and swallowed, whether it comes from a missing class, a failed
      // construction or a bad cast. The delegate then stays null, and every method that forwards
      // to it throws NullPointerException.
      error.printStackTrace();
    }

    // Assigned once, from the local variable, because a final field cannot be set inside the try.
    this._delegate = delegate;
  }

  public abstract void init()
    throws ServletException;

  /**
   * Asks the delegate for the stub on the first call only, then returns the cached one.
   */
  public Stub _getStub()
  {
    if (this._stub == null)
    {
      synchronized (this) {
        // Checked again under the lock so that two threads racing past the first check do not both
        // create a stub.
        if (this._stub == null)
          try {
            this._stub = this._delegate.getStub();
          }
          catch (ClassNotFoundException notFound)
          {
            // Turns the checked exception into a ServiceException that carries only the message
            // text.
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

  public TypeMapper _getTypeMapper()
  {
    // Always throws; callers must go through the type mapping registry instead.
    throw new Error("use getTypeMappingRegistry()");
  }

  public void _setTypeMapper(TypeMapper mapper) {
    // Wraps the mapper in a new registry, replacing any registry set earlier; until a setter runs,
    // _getTypeMappingRegistry returns null.
    this._typeMappingRegistry = new DefaultTypeMappingRegistry(mapper); } 
  public TypeMappingRegistry _getTypeMappingRegistry() { return this._typeMappingRegistry; } 
  public void _setTypeMappingRegistry(TypeMappingRegistry registry) { this._typeMappingRegistry = registry; } 
  public QName _getPortType() { return this._portType; } 
  public Binding[] _getBindings() {
    // Always a one-element array holding the current binding.
    return new Binding[] { _getCurrentBinding() };
  }

  public Binding _getCurrentBinding()
    throws ServiceException
  {
    if (this._binding == null)
    {
      synchronized (this) {
        if (this._binding == null) {
          // A "jms" binding with an empty address, created once and never replaced.
          this._binding = new Binding("jms", "");
        }
      }
    }

    return this._binding;
  }

  public void _setCurrentBinding(Binding binding) throws MalformedURLException
  {
    // Always throws, so the binding stays the one built lazily above.
    throw new Error("not allowed to change binding on skeleton");
  }

  public Object _getProperty(String key) {
    return this._delegate.getProperties().getProperty(key);
  }

  public String _setProperty(String key, String value) {
    // Properties.setProperty returns the key's previous value, or null if it had none, and that
    // value is cast to String here.
    return (String)this._delegate.getProperties().setProperty(key, value);
  }

  public void _setHandlerChain(List handlerChain)
  {
    this._handlerChain = handlerChain;
    this._delegate.setHandlerChain(handlerChain);
  }

  public List _getHandlerChain() {
    return this._handlerChain;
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

  public QName _getOperationName()
  {
    return null;
  }

  public ServerResponse _invoke(Properties properties, java.io.InputStream in)
    throws IOException
  {
    return this._delegate.invoke(properties, in);
  }

  public void ejbCreate() {
    this._delegate.ejbCreate();
  }

  public void setMessageDrivenContext(MessageDrivenContext context) {
    this._delegate.setMessageDrivenContext(context);
  }

  /**
   * The skeleton handles no message itself; the delegate does all of it.
   */
  public void onMessage(Message message) {
    this._delegate.onMessage(message);
  }

  public void ejbRemove() {
    this._delegate.ejbRemove();
  }

  /**
   * Reuses the cached factory if it implements the requested kind's interface, and otherwise
   * replaces it. For example, with a cached queue factory, getConnectionFactory(TOPIC) builds a
   * JMQTopicConnectionFactory, unless the cached class also implements TopicConnectionFactory.
   */
  public synchronized ConnectionFactory getConnectionFactory(int kind)
    throws JMSException
  {
    if ((this._factory != null) && (_factoryClz[kind].isAssignableFrom(this._factory.getClass()))) {
      return this._factory;
    }

    // Any kind other than QUEUE gets a topic factory.
    if (kind == QUEUE)
      this._factory = new JMQQueueConnectionFactory();
    else {
      this._factory = new JMQTopicConnectionFactory();
    }

    return this._factory;
  }

  public synchronized Connection getConnection(int kind) throws JMSException
  {
    if ((this._connection != null) && (_connClz[kind].isAssignableFrom(this._connection.getClass()))) {
      return this._connection;
    }

    // May replace the cached factory when the kind changes; the method is synchronized and its
    // monitor is re-entrant, so this nested call on the same object is allowed.
    this._factory = getConnectionFactory(kind);

    if (kind == QUEUE) {
      this._connection = ((QueueConnectionFactory)this._factory).createQueueConnection();
    }
    else {
      this._connection = ((TopicConnectionFactory)this._factory).createTopicConnection();
    }

    return this._connection;
  }

  public synchronized Session getSession(int kind) throws JMSException {
    if ((this._session != null) && (_sessionClz[kind].isAssignableFrom(this._session.getClass()))) {
      return this._session;
    }

    this._connection = getConnection(kind);

    if (kind == QUEUE) {
      // Sessions are non-transacted and auto-acknowledge, for both kinds.
      this._session = ((QueueConnection)this._connection).createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    }
    else {
      this._session = ((TopicConnection)this._connection).createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    return this._session;
  }

  /**
   * A cached producer of the right kind is kept only when its destination name equals the
   * requested one. For example, a sender for queue "A" is returned for another Queue object named
   * "A", but for "B" it is closed and a new sender is created.
   */
  public synchronized MessageProducer getProducer(Destination destination, int kind) throws JMSException
  {
    // Reuse the current producer only if it targets the same destination
    if ((this._producer != null) && (_producerClz[kind].isAssignableFrom(this._producer.getClass())))
    {
      if (kind == QUEUE) {
        // The cast requires the destination to match kind; passing a Topic with QUEUE throws
        // ClassCastException.
        if (((QueueSender)this._producer).getQueue().getQueueName().equals(((Queue)destination).getQueueName()))
          return this._producer;
      }
      else if(((TopicPublisher)this._producer).getTopic().getTopicName().equals(((Topic)destination).getTopicName()))
        return this._producer;
    }

    if (this._producer != null) {
      // Closed before replacement; if close throws, the JMSException propagates and the old
      // producer stays cached.
      this._producer.close();
    }

    this._session = getSession(kind);

    if (kind == QUEUE)
      this._producer = ((QueueSession)this._session).createSender((Queue)destination);
    else {
      this._producer = ((TopicSession)this._session).createPublisher((Topic)destination);
    }

    return this._producer;
  }

  public abstract boolean isDocument(String soapAction);

  public abstract ServerResponse _invoke(ServerRequest request)
    throws IOException;

  /**
   * Interface of the reflectively loaded implementation that does the actual EJB and invocation
   * work.
   */
  public static abstract interface MDBDelegate
  {
    /**
     * Receives the skeleton from the constructor, giving the delegate a reference back to it.
     */
    public abstract void setHandler(InvokeHandler handler);

    public abstract Stub getStub()
      throws ClassNotFoundException;

    public abstract void ejbCreate();

    public abstract void ejbRemove();

    public abstract void setMessageDrivenContext(MessageDrivenContext context);

    public abstract void onMessage(Message message);

    public abstract Properties getProperties();

    public abstract void setHandlerChain(List handlerChain);

    public abstract void _setHandlerChain(HandlerChain handlerChain);

    public abstract ServerResponse invoke(Properties properties, java.io.InputStream in)
      throws IOException;
  }
}
