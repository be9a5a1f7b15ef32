/*
 * Acts as the message-driven bean delegate that turns JMS text messages into calls on a handler,
 * routing them through a provider and a handler chain and sending the serialized response to the
 * message's reply destination. onMessage copies the message properties, calls invoke, and replies
 * through the skeleton's session and producer for queue or topic mode. The provider is resolved
 * from the handler's "xmlrpc.provider" property, defaulting to jBroker. setHandler must run before
 * ejbCreate, getStub or onMessage, since each casts _handler.
 */
package com.syrorio.jbroker.web.core;

import com.syrorio.jbroker.web.ServiceObject;
import com.syrorio.jbroker.web.portable.InvokeHandler;
import com.syrorio.jbroker.web.portable.MDBSkeleton;
import com.syrorio.jbroker.web.portable.OutputStream;
import com.syrorio.jbroker.web.portable.ServerResponse;
import com.syrorio.jbroker.web.portable.Stub;
import com.syrorio.jbroker.web.xml.rpc.handler.HandlerChainImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenContext;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicPublisher;
import javax.servlet.ServletException;
import javax.xml.rpc.handler.HandlerChain;

public class MDBDelegateImpl implements MDBSkeleton.MDBDelegate {

  public MDBDelegateImpl() {
    super();    
  }

  public void setHandler(InvokeHandler s) {
    _handler = s;
  }

  public Stub getStub() throws ClassNotFoundException {
    return Util.loadStub((MDBSkeleton) _handler);
  }

  public Properties getProperties() {
    // Double-checked lazy creation; DEFAULT_PROPS serves as the backing defaults that lookups fall
    // back on.
    if(_properties == null) {
      synchronized(this) {
    if(_properties == null) {
      _properties = new Properties(Provider.DEFAULT_PROPS);
    }
      }
    }
    return _properties;
  }

  public void ejbCreate() {
    initProvider();
    try {
      ((MDBSkeleton)_handler).init();
    } catch(ServletException e) {
      // Only the message of the ServletException is kept in the runtime exception.
      throw new RuntimeException("failed to initialize message driven bean: "+
    e.getMessage());
    }
  }

  public void ejbRemove() {
    
  }

  public void setMessageDrivenContext(MessageDrivenContext ctx) {
  }

  public void initProvider() {
    // The handler must also be a ServiceObject for this cast to succeed.
    String providerName = (String) ((ServiceObject) _handler)
    ._getProperty("xmlrpc.provider");
    // default to the jbroker provider if not set
    if(providerName == null) providerName = DEFAULT_PROVIDER;
    _provider = Provider.getProvider(providerName);

  }


  public void onMessage(Message msg) {
    System.out.println("got "+msg);
    try {
      Enumeration props = msg.getPropertyNames();
      // Every JMS property is copied so that invoke can see the message metadata.
      Properties metaInf = new Properties();

      while(props.hasMoreElements()) {
    String propName = (String) props.nextElement();
    metaInf.put(propName, msg.getObjectProperty(propName));
      }

      OutputStream out = null;
      if(msg instanceof TextMessage) {
    TextMessage m = (TextMessage) msg;
    String str = m.getText();
    // The text is encoded with the platform default charset before parsing.
    out = invoke(metaInf, new ByteArrayInputStream(str.getBytes()));
      }

      // allow one-way, just dont send a reply
      Destination replyTo = msg.getJMSReplyTo();
      if(replyTo == null) return;

      // reply to the sender, in queue or topic mode
      int mode = (replyTo instanceof Queue) ? 
    MDBSkeleton.QUEUE : MDBSkeleton.TOPIC;
      Message rMsg = null;
      MessageProducer prod = null;

      if(msg instanceof TextMessage) {
    Session ses = ((MDBSkeleton)_handler).getSession(mode);
    prod = ((MDBSkeleton)_handler)
    .getProducer(replyTo, mode);
    String tStr = new String(out.toByteArray());
    rMsg = ses.createTextMessage(tStr);
    System.out.println("sending reply to "+replyTo+": "+tStr);
      } else {
    // Non-text messages are never invoked, so no reply is sent for them.
    return;
      }

      // set the correlation id, if present.
      String cId = msg.getJMSCorrelationID();
      // Copying the correlation id lets the sender match the reply to its request.
      if(cId != null) rMsg.setJMSCorrelationID(cId);

      // The producer from getProducer must match the mode, or the QueueSender or TopicPublisher
      // cast fails.
      if(mode == MDBSkeleton.QUEUE) 
    ((QueueSender)prod).send(rMsg);
      else 
    ((TopicPublisher)prod).publish(rMsg);
    } catch(Exception e) {
      e.printStackTrace();
      // The container rolls the delivery back, so the request is not lost.
      throw new EJBException(e);
    }
  }

  public ServerResponse invoke(Properties metaInf, InputStream in) 
    throws IOException {
    // The provider is resolved lazily in case ejbCreate has not run.
    if(_provider == null) initProvider();
    ServerResponse ret = MessageHandlerInvoker.
      invokeServerMessageHandlers(in, metaInf, _handlerChain, _provider,
          _handler);
    // metaInf is emptied after the call and reused to carry the response headers back to the
    // caller.
    metaInf.clear();

    // add the content-type to the response.
    Map rProps = ret._getProperties();
    String ct = (String) rProps.get("http.content.type");
    if(ct != null)
      metaInf.setProperty("content-type", ct);

    // The length is the response size as text, for example "512" for a 512-byte response.
    metaInf.put("content-length", String.valueOf(ret.size()));

    return ret;
  }

  private InvokeHandler _handler;
  private static final String DEFAULT_PROVIDER = "jBroker";

  private Provider _provider;
  private Properties _properties;

  private transient HandlerChain _handlerChain;

  private static final boolean _debug = true;

  public void setHandlerChain(List handlerChain) {
  // Create a HandlerChainImpl object using the list
  if(_handlerChain != null) _handlerChain.destroy();
  _handlerChain = new HandlerChainImpl(handlerChain);
  }
  
  public void _setHandlerChain(HandlerChain chain) {}

  // prepare the provider.
  static {
    // Runs once when the class loads, before any provider lookup in initProvider.
    Provider.configure();
  }
}
