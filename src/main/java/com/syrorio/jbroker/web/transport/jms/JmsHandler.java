package com.syrorio.jbroker.web.transport.jms;

import com.syrorio.jbroker.web.Binding;
import com.syrorio.jbroker.web.ServiceObject;
import com.syrorio.jbroker.web.core.Constants;
import com.syrorio.jbroker.web.portable.ClientRequest;
import com.syrorio.jbroker.web.spi.TransportHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.rpc.JAXRPCException;

/**
 * A Java Message Service transport handler for JAX-RPC.
 */
public class JmsHandler implements TransportHandler, Constants {

  private static final boolean _debug = true;

  public static final String _void = "<Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/' xmlns='http://schemas.xmlsoap.org/soap/envelope/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:SOAP-ENC='http://schemas.xmlsoap.org/soap/encoding/'> <SOAP-ENV:Body>  <void:response   SOAP-ENV:encodingStyle='http://schemas.xmlsoap.org/soap/encoding/'   xmlns:void='urn:void'>   <result xsi:null='true'/>  </void:response> </SOAP-ENV:Body></Envelope>";

  /**
   * The envelope bytes use the platform default charset.
   */
  public static final byte[] _voidBytes = _void.getBytes();

  public static final InputStream _voidStream = new ByteArrayInputStream(_voidBytes);

  public JmsHandler(Properties properties) {
    // no configuration at this point
  }

  public String getProtocol() {
    return "jms";
  }

  /**
   * The endpoint is built from the service's current binding.
   */
  public TransportEndpoint createEndpoint(ServiceObject serviceObject) throws MalformedURLException {
    Binding bnd = serviceObject._getCurrentBinding();
    return new JmsEndPoint(bnd);
  }

  public TransportEndpoint createEndpoint(Binding bnd) throws MalformedURLException {
    return new JmsEndPoint(bnd);
  }

  /**
   * An end point for the transport handler.
   */
  private static class JmsEndPoint implements TransportEndpoint {

    /**
     * The URL for the target host and port number.
     */
    private String _url;

    /**
     * The user identifier for acquiring a connection.
     */
    private String _username;

    /**
     * The password for acquiring a connection.
     */
    private String _password;

    /**
     * A fully-qualified class name of a topic connection factory instance.
     */
    private String _topicFactoryClass;

    /**
     * A fully-qualified class name of a queue connection factory instance.
     */
    private String _queueFactoryClass;

    /**
     * The JNDI name used to lookup the topic connection factory.
     */
    private String _topicFactoryJNDI = "topic/connectionFactory";

    /**
     * The JNDI name used to lookup the queue connection factory.
     */
    private String _queueFactoryJNDI = "queue/connectionFactory";

    /**
     * The topic connection factory instance used to make a topic connection.
     */
    private TopicConnectionFactory _topicFactory;

    /**
     * The queue connection factory instance used to make a queue connection.
     */
    private QueueConnectionFactory _queueFactory;

    /**
     * The JNDI name for the message destination topic.
     */
    private String _topicJNDI;

    /**
     * The JNDI name for the message destination queue.
     */
    private String _queueJNDI;

    /**
     * The message destination topic instance.
     */
    private Topic _topic;

    /**
     * The message destination queue instance.
     */
    private Queue _queue;

    /**
     * The JNDI name for the message reply topic.
     */
    private String _topicReplyJNDI;

    /**
     * The JNDI name for the message reply queue.
     */
    private String _queueReplyJNDI;

    /**
     * The message reply topic instance.
     */
    private Topic _topicReply;

    /**
     * The message reply queue instance.
     */
    private Queue _queueReply;

    /**
     * The name to use for durable topic subscriptions.
     */
    private String _durableName;

    /**
     * The optional message selector for a topic subscription or queue receiver.
     */
    private String _selector;

    /**
     * A timeout for reply messages.
     */
    private int _timeout;

    /**
     * Use a requestor instead of a subscriber/receiver to read reply messages.
     */
    private boolean _requestor;

    /**
     * Use a correlation identifier.
     */
    private boolean _correlate;

    /**
     * The correlation identifier of the current request.
     */
    private String _correlationId;

    /**
     * A set of JNDI environment properties.
     */
    private Hashtable _env;

    /**
     * The JNDI Initial Context.
     */
    private InitialContext _ctx;

    /**
     * The topic connection.
     */
    private TopicConnection _topicConn;

    /**
     * The queue connection.
     */
    private QueueConnection _queueConn;

    /**
     * The topic session.
     */
    private TopicSession _topicSession;

    /**
     * The queue session.
     */
    private QueueSession _queueSession;

    /**
     * The topic publisher.
     */
    private TopicPublisher _publisher;

    /**
     * The queue sender.
     */
    private QueueSender _sender;

    /**
     * The topic subscriber (for receiving replies).
     */
    private TopicSubscriber _subscriber;

    /**
     * The queue receiver (for receiving replies).
     */
    private QueueReceiver _receiver;

    /**
     * Constructor.
     * @param bnd the binding holding the endpoint URL
     * @exception MalformedURLException if the binding URL does not use the jms protocol
     */
    JmsEndPoint(Binding bnd) throws MalformedURLException {
      _url = bnd.getURLStr();

      int ix = _url.indexOf("jms://");
      if (ix != -1) {
        _queueJNDI = _url.substring(ix + 6);
        System.out.println("created jms endpoint: "+_queueJNDI);
      } else {
        throw new MalformedURLException("protocol must be jms: " + _url);
      }
    }

    private void getInitialContext() throws NamingException {
      // The context is created once and then reused on later calls.
      if (_ctx != null) return;

      if (_env != null) {
        System.out.println("creating ctx with "+_env);
        Object defInitRef = _env.get("ORBDefaultInitRef");
        // The ORB initial reference from the environment is also published as a system property,
        // as the default setup below does.
        if (defInitRef != null && defInitRef instanceof String)
          System.setProperty("ORBDefaultInitRef", (String)defInitRef);

        _ctx = new InitialContext(_env);
        return;
      }

      // When no environment was supplied, a fixed default is used: the jBroker ORB classes, a
      // CosNaming context factory, and a name server on localhost port 3506.
      _env = new Hashtable();
      _env.put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
      _env.put("org.omg.CORBA.ORBSingletonClass", "com.syrorio.jbroker.orb.SingletonORB");
      _env.put("javax.rmi.CORBA.StubClass", "com.syrorio.jbroker.rmi.StubDelegate");
      _env.put("javax.rmi.CORBA.UtilClass", "com.syrorio.jbroker.rmi.UtilDelegate");
      _env.put("javax.rmi.CORBA.PortableRemoteObjectClass", "com.syrorio.jbroker.rmi.PortableRemoteObjectDelegate");
      _env.put("java.naming.factory.object", "com.syrorio.jms.naming.JMQObjectFactory");

      _env.put("java.naming.factory.initial", "com.sun.jndi.cosnaming.CNCtxFactory");
      _env.put("ORBDefaultInitRef", "iioploc://localhost:3506");
      System.setProperty("ORBDefaultInitRef", "iioploc://localhost:3506");

      System.out.println("creating ctx with "+_env);
      _ctx = new InitialContext(_env);
    }

    /**
     * Sets a property on this transport channel.
     * This is used to configure the JMS factories, destinations and
     * reply handling of the transport channel.
     * @param name the name of the property to set
     * @param value the value of the property
     */
    public void setProperty(String name, Object value) {
      // The password itself is not shown.
      System.out.println("setting "+name+" to "+(name.equals("user.password") && value != null ? "********" : value));
      if (name.equals("user.id")) {
        if (value == null)
          _username = null;
        else if (value instanceof String)
          _username = (String)value;
        else
          throw new JAXRPCException(name+" must be a string");
      }
      else if (name.equals("user.password")) {
        if (value == null)
          _password = null;
        else if (value instanceof String)
          _password = (String)value;
        else
          throw new JAXRPCException(name+" must be a string");
      }
      // get or create topic connection factory
      else if (name.equals("jms.topic.factory")) {
        if (value == null)
          _topicFactory = null;
        else if (value instanceof TopicConnectionFactory)
          _topicFactory = (TopicConnectionFactory)value;
        else
          throw new JAXRPCException(name+" must be a topic connection factory");
      }
      // get or create topic connection factory with JNDI
      else if (name.equals("jms.topic.factory.jndi")) {
        if (value == null)
          _topicFactoryJNDI = null;
        else if (value instanceof String) {
          // The JNDI name is stored before the lookup, so it is kept even when the lookup fails.
          try {
            _topicFactoryJNDI = (String)value;
            getInitialContext();
            _topicFactory = (TopicConnectionFactory)_ctx.lookup(_topicFactoryJNDI);
          }
          catch (NamingException ex) {
            throw new JAXRPCException("failed to lookup "+_topicFactoryJNDI+": "+ex.getMessage(), ex);
          }
        }
        else
          throw new JAXRPCException(name+" must be a string");
      }
      // get and create topic connection factory with class
      else if (name.equals("jms.topic.factory.class")) {
        if (value == null)
          _topicFactoryClass = null;
        else if (value instanceof String) {
          try {
            _topicFactoryClass = (String)value;
            // The class must have a public no-argument constructor and must implement
            // TopicConnectionFactory, or the cast fails.
            _topicFactory = (TopicConnectionFactory)Class.forName(_topicFactoryClass).newInstance();
          }
          catch (Exception ex) {
            throw new JAXRPCException("failed to instantiate class: "+ex.getMessage(), ex);
          }
        }
        else
          throw new JAXRPCException(name+" must be a string");
      }
      // get or create queue connection factory
      else if (name.equals("jms.queue.factory")) {
        if (value == null)
          _queueFactory = null;
        else if (value instanceof QueueConnectionFactory)
          _queueFactory = (QueueConnectionFactory)value;
        else
          throw new JAXRPCException(name+" must be a queue connection factory");
      }
      // get or create queue connection factory with JNDI
      else if (name.equals("jms.queue.factory.jndi")) {
        if (value == null)
          _queueFactoryJNDI = null;
        else if (value instanceof String) {
          try {
            _queueFactoryJNDI = (String)value;
            getInitialContext();
            _queueFactory = (QueueConnectionFactory)_ctx.lookup(_queueFactoryJNDI);
          }
          catch (NamingException ex) {
            throw new JAXRPCException("failed to lookup "+_queueFactoryJNDI+": "+ex.getMessage(), ex);
          }
        }
        else
          throw new JAXRPCException(name+" must be a string");
      }
      // get or create queue connection factory with class
      else if (name.equals("jms.queue.factory.class")) {
        if (value == null)
          _queueFactoryClass = null;
        else if (value instanceof String) {
          try {
            _queueFactory = (QueueConnectionFactory)Class.forName((String)value).newInstance();
          }
          catch (Exception ex) {
            throw new JAXRPCException("failed to instantiate class: "+ex.getMessage(), ex);
          }
        }
        else
          throw new JAXRPCException(name+" must be a string");
      }
      // get or create JMS topic
      else if (name.equals("jms.topic")) {
        if (value == null)
          _topic = null;
        else if (value instanceof Topic)
          _topic = (Topic)value;
        else
          throw new JAXRPCException(name+" must be a topic");
      }
      // get or create JMS topic with JNDI
      else if (name.equals("jms.topic.jndi")) {
        if (value == null)
          _topicJNDI = null;
        else if (value instanceof String) {
          try {
            _topicJNDI = (String)value;
            getInitialContext();
            _topic = (Topic)_ctx.lookup(_topicJNDI);
          }
          catch (NamingException ex) {
            throw new JAXRPCException("failed to lookup "+_topicJNDI+": "+ex.getMessage(), ex);
          }
        }
        else
          throw new JAXRPCException(name+" must be a string");
      }
      // get or create reply topic
      else if (name.equals("jms.topic.reply")) {
        if (value == null)
          _topicReply = null;
        else if (value instanceof Topic)
          _topicReply = (Topic)value;
        else
          throw new JAXRPCException(name+" must be a topic");
      }
      // get or create reply topic with JNDI
      else if (name.equals("jms.topic.reply.jndi")) {
        if (value == null)
          _topicReplyJNDI = null;
        else if (value instanceof String) {
          try {
            _topicReplyJNDI = (String)value;
            getInitialContext();
            _topicReply = (Topic)_ctx.lookup(_topicReplyJNDI);
          }
          catch (NamingException ex) {
            throw new JAXRPCException("failed to lookup "+_topicReplyJNDI+": "+ex.getMessage(), ex);
          }
        }
        else
          throw new JAXRPCException(name+" must be a string");
      }
      // set a durable topic subscription name
      else if (name.equals("jms.topic.durable")) {
        if (value == null)
          _durableName = null;
        else if (value instanceof String)
          _durableName = (String)value;
        else
          throw new JAXRPCException(name+" must be a string");
      }
      // get or create JMS queue
      else if (name.equals("jms.queue")) {
        if (value == null)
          _queue = null;
        else if (value instanceof Queue)
          _queue = (Queue)value;
        else
          throw new JAXRPCException(name+" must be a queue");
      }
      // get or create JMS queue with JNDI
      else if (name.equals("jms.queue.jndi")) {
        if (value == null)
          _queueJNDI = null;
        else if (value instanceof String) {
          try {
            _queueJNDI = (String)value;
            getInitialContext();
            _queue = (Queue)_ctx.lookup(_queueJNDI);
          }
          catch (NamingException ex) {
            throw new JAXRPCException("failed to lookup "+_queueJNDI+": "+ex.getMessage(), ex);
          }
        }
        else
          throw new JAXRPCException(name+" must be a string");
      }
      // get or create reply queue
      else if (name.equals("jms.queue.reply")) {
        if (value == null)
          _queueReply = null;
        else if (value instanceof Queue)
          _queueReply = (Queue)value;
        else
          throw new JAXRPCException(name+" must be a queue");
      }
      // get or create reply queue with JNDI
      else if (name.equals("jms.queue.reply.jndi")) {
        if (value == null)
          _queueReplyJNDI = null;
        else if (value instanceof String) {
          try {
            _queueReplyJNDI = (String)value;
            getInitialContext();
            _queueReply = (Queue)_ctx.lookup(_queueReplyJNDI);
          }
          catch (NamingException ex) {
            throw new JAXRPCException("failed to lookup "+_queueReplyJNDI+": "+ex.getMessage(), ex);
          }
        }
        else
          throw new JAXRPCException(name+" must be a string");
      }
      // get a reply message timeout
      else if (name.equals("jms.reply.timeout")) {
        // A null value resets the timeout to 0, which means the reply wait blocks with no limit.
        if (value == null)
          _timeout = 0;
        else if (value instanceof Integer) {
          int time = ((Integer)value).intValue();
          if (time < 0)
            throw new JAXRPCException("timeout can't be negative");
          _timeout = time;
        }
        else if (value instanceof String) {
          try {
            // The parsed value is unboxed, and negative values are rejected just like the Integer
            // case.
            int time = Integer.valueOf((String)value);
            if (time < 0)
              throw new JAXRPCException("timeout can't be negative");
            _timeout = time;

          }
          catch (NumberFormatException ex) {
            throw new JAXRPCException("invalid integer: "+value);
          }
        }
        else
          throw new JAXRPCException(name+" must be an integer");
      }
      // set a message selector for reply messages
      else if (name.equals("jms.reply.selector")) {
        if (value == null)
          _selector = null;
        else if (value instanceof String)
          _selector = (String)value;
        else
          throw new JAXRPCException(name+" must be a string");
      }
      // create a requestor for reply messages
      else if (name.equals("jms.use.requestor")) {
        if (value == null)
          _requestor = false;
        else if (value instanceof Boolean)
          _requestor = (Boolean)value;
        else
          throw new JAXRPCException(name+" must be a boolean");
      }
      // use correlation to create a unique reply listener
      else if (name.equals("jms.use.correlation.id")) {
        if (value == null)
          _correlate = false;
        else if (value instanceof Boolean)
          _correlate = (Boolean)value;
        else
          throw new JAXRPCException(name+" must be a boolean");
      }
      // set the JNDI environment and create the initial context from it
      else if (name.equals("jms.jndi.environment")) {
        // A null environment drops only the cached context; the stored environment is kept.
        if (value == null)
          _ctx = null;
        else if (value instanceof Hashtable) {
          _env = (Hashtable)value;
          // a context made earlier from another environment is dropped
          _ctx = null;
          try {
            getInitialContext();
          }
          catch (NamingException ex) {
            throw new JAXRPCException("failed to get initial context",ex);
          }
        }
        else
          throw new JAXRPCException(name+" must be a Hashtable");
      }
      // set the JNDI initial context
      else if (name.equals("jms.jndi.initial.context")) {
        if (value == null)
          _ctx = null;
        else if (value instanceof InitialContext)
          _ctx = (InitialContext)value;
        else
          throw new JAXRPCException(name+" must be an InitialContext");
      }
      else {
        // Unknown property names are ignored silently, with no error and no reset.
        return;
      }

      // Every recognised property drops the live connection, so the next establish call rebuilds
      // it with the changed settings. Unrecognised names return early above and leave the
      // connection as it is.
      reset();
    }

    /**
     * Close the current JMS connection resources.
     * @exception JAXRPCException if an unexpected error occurs
     */
    private void reset() throws JAXRPCException {
      try {
        if (_topicConn != null)
          _topicConn.close();

        if (_queueConn != null)
          _queueConn.close();
      }
      catch (JMSException ex) {
        throw new JAXRPCException("failed to close connection", ex);
      }
      finally {
        // These fields are cleared in finally so that the next establish call rebuilds everything,
        // even when closing a connection threw. Closing a JMS connection also closes its sessions,
        // producers and consumers.
        _topicConn = null;
        _queueConn = null;
        _topicSession = null;
        _queueSession = null;
        _publisher = null;
        _sender = null;
        _subscriber = null;
        _receiver = null;
      }
    }

    /**
     * Establish the JMS connection, session, publisher/sender and
     * possibly the subscriber/receiver.
     * @exception JAXRPCException if the connection cannot be established
     */
    private void establish() throws JAXRPCException {
      // A connection that already exists is reused as is. Only reset() clears it, so settings
      // changed without a reset do not take effect.
      if (_topicConn != null || _queueConn != null)
        return;

      try {
        // The queue path is taken whenever a queue factory or its JNDI name is set. Because the
        // queue factory JNDI name has a default value, topics are used only after
        // "jms.queue.factory.jndi" is set to null.
        if (_queueFactory != null || _queueFactoryJNDI != null) {
          if (_queue == null && _queueJNDI != null) {
            getInitialContext();
            _queue = (Queue)_ctx.lookup(_queueJNDI);
          }
          if (_queue == null)
            throw new JAXRPCException("no target queue has been specified");

          if (_queueFactory == null) {
            getInitialContext();
            _queueFactory = (QueueConnectionFactory)_ctx.lookup(_queueFactoryJNDI);
          }

          // get a connection and start it
          if (_username != null && _password != null)
            _queueConn = _queueFactory.createQueueConnection(_username, _password);
          else
            _queueConn = _queueFactory.createQueueConnection();
          if (_debug) System.out.println("created "+_queueConn);

          // get a session for sending messages
          _queueSession = _queueConn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
          if (_debug) System.out.println("created "+_queueSession);

          // get a sender (publisher)
          _sender = _queueSession.createSender(_queue);
          if (_debug) System.out.println("created "+_sender+" on "+_queue);

          // get a receiver on the reply queue
          boolean recv = !_correlate && !_requestor && _queueReply != null;
          if (recv) {
            if (_selector != null)
              _receiver = _queueSession.createReceiver(_queueReply, _selector);
            else
              _receiver = _queueSession.createReceiver(_queueReply);
            if (_debug) System.out.println("created "+_receiver+" on "+_queueReply);
          }

          _queueConn.start();
        }
        else {
          if (_topicFactory == null && _topicFactoryJNDI == null)
            throw new JAXRPCException("no connection factory has been specified");

          if (_topic == null)
            throw new JAXRPCException("no target topic has been specified");

          if (_topicFactory == null) {
            getInitialContext();
            _topicFactory = (TopicConnectionFactory)_ctx.lookup(_topicFactoryJNDI);
          }

          // get a connection and start it
          if (_username != null && _password != null)
            _topicConn = _topicFactory.createTopicConnection(_username, _password);
          else
            _topicConn = _topicFactory.createTopicConnection();
          if (_debug) System.out.println("created "+_topicConn);

          // get a session for sending messages
          _topicSession = _topicConn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
          if (_debug) System.out.println("created "+_topicSession);

          // get a publisher
          _publisher = _topicSession.createPublisher(_topic);
          if (_debug) System.out.println("created "+_publisher+" on "+_topic);

          // get a persistent subscription to the reply topic
          boolean recv = !_correlate && !_requestor && _topicReply != null;
          if (recv) {
            // A durable name makes the broker keep reply messages for this subscription while no
            // subscriber is connected.
            if (_durableName != null) {
              if (_selector != null)
                _subscriber = _topicSession.createDurableSubscriber(_topicReply, _durableName, _selector, false);
              else
                _subscriber = _topicSession.createDurableSubscriber(_topicReply, _durableName);
            }
            else if (_selector != null)
              _subscriber = _topicSession.createSubscriber(_topicReply, _selector, false);
            else
              _subscriber = _topicSession.createSubscriber(_topicReply);
            if (_debug) System.out.println("created "+_subscriber+" on "+_topicReply);
          }

          _topicConn.start();
        }
      }
      catch (NamingException ex) {
        ex.printStackTrace();
        throw new JAXRPCException("failed to lookup factory: "+ex.getMessage(),ex);
      }
      catch (JMSException ex) {
        ex.printStackTrace();
        // A connection made before the failure is closed and cleared, so the next call
        // establishes again.
        reset();
        throw new JAXRPCException("failed to establish connection: "+ex.getMessage(),ex);
      }
    }

    /**
     * Create a TopicSubscriber.
     */
    private TopicSubscriber createSubscriber(Topic topic) throws JMSException {
      String sel = null;

      // use a unique correlation id here
      if (_correlate) {
        // The selector matches only replies whose JMSCorrelationID is the one invoke put on the
        // request (a random UUID, unique to each request).
        // Any user selector is joined to it with "and"; a null or empty selector is left out.
        String id = "JMSCorrelationID = '"+_correlationId+"'";
        if (_selector == null || _selector.length() == 0)
          sel = id;
        else
          sel = id + " and " + _selector;
      }

      TopicSubscriber retval = null;
      // A durable name gives a durable subscriber here too; otherwise the subscriber exists only
      // for this request.
      if (_durableName != null) {
        if (sel != null)
          retval = _topicSession.createDurableSubscriber(topic, _durableName, sel, false);
        else
          retval = _topicSession.createDurableSubscriber(topic, _durableName);
      }
      else if (sel != null) {
        retval = _topicSession.createSubscriber(topic, sel, false);
      }
      else {
        retval = _topicSession.createSubscriber(topic);
      }

      if (_debug) System.out.println("created "+retval+" on "+topic+" with selector "+sel);
      return retval;
    }

    /**
     * Create a QueueReceiver.
     */
    private QueueReceiver createReceiver(Queue queue) throws JMSException {
      String sel = null;

      // use a unique correlation id here
      if (_correlate) {
        // This builds the same correlation selector as createSubscriber.
        String id = "JMSCorrelationID = '"+_correlationId+"'";
        if (_selector == null || _selector.length() == 0)
          sel = id;
        else
          sel = id + " and " + _selector;
      }

      QueueReceiver retval = null;
      if (sel != null)
        retval = _queueSession.createReceiver(queue, sel);
      else
        retval = _queueSession.createReceiver(queue);

      if (_debug) System.out.println("created "+retval+" on "+queue+" with selector "+sel);
      return retval;
    }

    /**
     * Invoke the remote operation and return the generated response stream.
     * This assumes that the specified request has only a single property set
     * on it.
     * @param request the client request to send
     * @param props the properties for this request
     * @exception JAXRPCException if the remote operation cannot be processed
     */
    public InputStream invoke(ClientRequest request, Properties props) {
      return invoke(request);
    }

    /**
     * Invoke the remote operation and return the generated response stream.
     * @param request the client request to send
     * @exception JAXRPCException if the remote operation cannot be processed
     */
    public InputStream invoke(ClientRequest request) {
      Map props = request._getProperties();
      if (props != null) {
        // Only the first entry of the request's property map is applied here. A recognised name
        // resets the connection, so the establish call below reconnects with the new setting.
        Map.Entry ent = (Map.Entry)props.entrySet().iterator().next();
        setProperty((String)ent.getKey(), ent.getValue());
      }

      establish();

      try {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        request.size();

        request.writeTo(bao);
        bao.flush();

        // Whether a queue session exists decides which branch runs: queue sending or topic
        // publishing.
        if (_queueSession != null) {
          // create a text message
          TextMessage rm = _queueSession.createTextMessage();
          if (_correlate) rm.setJMSCorrelationID(_correlationId = UUID.randomUUID().toString());

          // set the SOAPAction property
          if (props != null) {
            // The SOAPAction values are copied as message properties when present, so the
            // receiving side can read them.
            String soapAction = (String)props.get("javax.xml.rpc.soap.http.soapaction.uri");
            if (soapAction != null) {
              rm.setStringProperty("javax.xml.rpc.soap.http.soapaction.uri", soapAction);
            }
            String soapActionHeader = (String)props.get("soapaction");
            if (soapActionHeader != null) {
              rm.setStringProperty("soapaction", soapActionHeader);
            }
          }

          // get the replyTo queue
          Queue replyTo = _queueReply;
          // In requestor mode each request gets its own temporary queue for the reply. It replaces
          // any configured reply queue.
          if (_requestor) replyTo = _queueSession.createTemporaryQueue();
          if (replyTo != null) {
            if (_debug) System.out.println("setting replyTo to "+replyTo);
            rm.setJMSReplyTo(replyTo);
          }

          // set the message body
          rm.setText(new String(bao.toByteArray()));

          // send the message
          _sender.send(rm);
          if (_debug) System.out.println("sent "+rm);

          // a reply was requested
          QueueReceiver receiver = null;

          // requestor creates a temporary queue for replies
          if (_requestor) {
            // A requestor listens on the temporary queue created just above.
            receiver = createReceiver(replyTo);
          }
          // otherwise if we have a replyTo, make a receiver for it
          else if (replyTo != null) {
            // With correlation, a receiver is made for each request on the reply queue, using the
            // correlation selector. Without it, the shared receiver made in establish is used.
            if (_correlate) {
              receiver = createReceiver(_queueReply);
            }
            else {
              receiver = _receiver;
            }
          }

          // receive a reply message
          if (receiver != null) {
            Message msg = null;

            // receive the message
            if (_timeout > 0)
              msg = receiver.receive(_timeout);
            else
              msg = receiver.receive();

            if (_debug) System.out.println("received "+msg);

            // close a receiver created just for this request
            if (_receiver == null)
              receiver.close();

            // handle an empty message
            if (msg == null)
              throw new JAXRPCException("didn't get reply message");

            // handler a text message
            if (msg instanceof TextMessage)
              return new ByteArrayInputStream(((TextMessage)msg).getText().getBytes());

              // Only text replies can be returned; any other message type ends the call with an
              // error.
              throw new JAXRPCException("response was not a text message");
          }

          // no reply is requested
          return new ByteArrayInputStream(_voidBytes);
        }
        else {
          // create a text message
          TextMessage pm = _topicSession.createTextMessage();
          if (_correlate) pm.setJMSCorrelationID(_correlationId = UUID.randomUUID().toString());

          // set the SOAPAction property
          if (props != null) {
            String soapAction = (String)props.get("javax.xml.rpc.soap.http.soapaction.uri");
            if (soapAction != null)
              pm.setStringProperty("javax.xml.rpc.soap.http.soapaction.uri", soapAction);

            String soapActionHeader = (String)props.get("soapaction");
            if (soapActionHeader != null)
              pm.setStringProperty("soapaction", soapActionHeader);
          }

          // get the replyTo topic
          Topic replyTo = _topicReply;
          // In requestor mode each request gets its own temporary topic for the reply.
          if (_requestor) replyTo = _topicSession.createTemporaryTopic();
          if (replyTo != null) {
            if (_debug) System.out.println("setting replyTo to "+replyTo);
            pm.setJMSReplyTo(replyTo);
          }

          // set the message body
          pm.setText(new String(bao.toByteArray()));

          // a reply was requested
          TopicSubscriber subscriber = null;

          // requestor creates a temporary topic for replies
          if (_requestor) {
            subscriber = createSubscriber(replyTo);
          }
          // otherwise if we have a replyTo, make a subscriber for it
          else if (replyTo != null) {
            // With correlation, a subscriber is made for each request on the reply topic;
            // otherwise the shared subscriber is used.
            if (_correlate) {
              subscriber = createSubscriber(_topicReply);
            }
            else {
              subscriber = _subscriber;
            }
          }

          // publish the message once the reply subscriber exists
          _publisher.publish(pm);
          if (_debug) System.out.println("published "+pm);

          // receive a reply message
          if (subscriber != null) {
            Message msg = null;

            if (_timeout > 0)
              msg = subscriber.receive(_timeout);
            else
              msg = subscriber.receive();

            if (_debug) System.out.println("received "+msg);

            // close a subscriber created just for this request
            if (_subscriber == null)
              subscriber.close();

            // handler a text message
            if (msg instanceof TextMessage)
              return new ByteArrayInputStream(((TextMessage)msg).getText().getBytes());

            // Non-text replies, and a null reply after a timeout, both end here.
            throw new JAXRPCException("response was not a text message");
          }

          // no reply is requested
          return new ByteArrayInputStream(_voidBytes);
        }
      }
      catch (IOException ex) {
        ex.printStackTrace();
        throw new JAXRPCException("unexpected I/O exception: "+ex.getMessage(), ex);
      }
      catch (JMSException ex) {
        ex.printStackTrace();
        throw new JAXRPCException("unable to send message: "+ex.getMessage(), ex);
      }
      catch (Exception ex) {
        // An exception of this transport's own type is rethrown unchanged so that its message is
        // not wrapped a second time.
        if (ex instanceof JAXRPCException) {
          throw (JAXRPCException)ex;
        }
        else {
          ex.printStackTrace();
          throw new JAXRPCException("unexpected error: "+ex.getMessage(), ex);
        }
      }
    }
  } // end JmsEndPoint class
}
