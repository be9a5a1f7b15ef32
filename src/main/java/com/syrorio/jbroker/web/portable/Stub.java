/*
 * Base class for client stubs that call a service port. It keeps the port type and binding list
 * given at construction and tracks which binding is current. Properties, request creation,
 * invocation, response release and handler chains are all forwarded to a Delegate that is loaded
 * by class name. A subclass builds a request with one of the _request overloads, sends it with
 * _invoke and hands the response back with _releaseResponse. The current binding defaults to the
 * first listed binding, and it is pushed to the delegate at construction, whenever it is set to a
 * non-null value, and after deserialization. The stub can be bound in JNDI as a Reference holding
 * its serialized bytes, which the nested StubObjectFactory turns back into a stub.
 */
package com.syrorio.jbroker.web.portable;

import com.syrorio.jbroker.web.Binding;
import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.ServiceObject;
import com.syrorio.jbroker.web.encoding.DefaultTypeMappingRegistry;
import com.syrorio.jbroker.web.mapping.TypeMapper;
import com.syrorio.jbroker.web.portable.annotation.ClassInfo;

import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.BinaryRefAddr;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerChain;

public abstract class Stub implements ServiceObject, javax.xml.rpc.Stub {

    /**
     * Stub Object Factory Class
     *
     */
    public static class StubObjectFactory implements ObjectFactory {
        /**
         * Address type under which the serialized stub is stored. getReference writes this key and
         * getObjectInstance looks it up, so both must use the same value.
         */
        private static final String BYTES_ADDR = "xmlrpc.portable.stub";

        /**
         * Builds a Reference that names the stub's concrete class and this factory. It attaches
         * the stub's Java-serialized bytes, so the whole non-transient state travels with the
         * reference.
         */
        static final Reference getReference(Stub stub) throws Exception {
            Reference reference =
                    new Reference(stub.getClass().getName(),
                                  StubObjectFactory.class.getName(), null);

            reference.add(new BinaryRefAddr(BYTES_ADDR, Util.serialize(stub)));
            return reference;
        }

        /**
         * @param refObj Object
         * @param name Name
         * @param ctx Context
         * @param env Hashtable
         * @throws Exception
         * @return Object
         */
        public Object getObjectInstance(Object refObj, Name name, Context ctx,
                                        Hashtable env) throws Exception {
            // Reverses getReference by reading the bytes under BYTES_ADDR and deserializing them.
            // Any Throwable is caught and turned into a null result, which JNDI reads as this
            // factory being unable to build the object. That covers refObj not being a Reference,
            // a missing address, corrupt bytes and an unknown class.
            try {
                Reference reference = (Reference)refObj;
                BinaryRefAddr addr = (BinaryRefAddr)reference.get(BYTES_ADDR);
                byte[] bytes = (byte[])addr.getContent();
                Object obj = Util.deserialize(bytes);
                // The cast rejects a stream that held something other than a Stub; the resulting
                // ClassCastException is caught below and yields null.
                return (Stub)obj;
            }
            catch (Throwable ignore) {
                return null;
            }
        }

    }

    /**
     * Integer codes for HTTP authentication schemes. OTHER_AUTH_SCHEME is the only negative one.
     */
    public final static Integer BASIC_AUTH_SCHEME = new Integer(1);

    public final static Integer DIGEST_AUTH_SCHEME = new Integer(2);

    public final static Integer NTLM_AUTH_SCHEME = new Integer(3);

    public final static Integer OTHER_AUTH_SCHEME = new Integer(-1);

    /**
     * Property keys used with _getProperty and _setProperty, which hand them to the delegate
     * unchanged. The javax.xml.rpc keys are the standard JAX-RPC names.
     */
    public final static String USERNAME =
            "javax.xml.rpc.security.auth.username";

    public final static String PASSWORD =
            "javax.xml.rpc.security.auth.password";

    public final static String NTLM_HOST = "jbroker.web.ntlm.host";

    public final static String NTLM_DOMAIN = "jbroker.web.ntlm.domain";

    public final static String ENDPOINT =
            "javax.xml.rpc.service.endpoint.address";

    public final static String SESSION_MAINTAIN = "javax.xml.rpc.session.maintain";

    public final static String OPERATION_STYLE =
            "javax.xml.rpc.soap.operation.style";

    public final static String SOAP_ACTION_USE =
            "javax.xml.rpc.soap.http.soapaction.use";

    public final static String SOAP_ACTION_URI =
            "javax.xml.rpc.soap.http.soapaction.uri";

    public final static String ENCODING_STYLE_URI =
    		"javax.xml.rpc.encodingstyle.namespace.uri";

    /**
     * The jms keys are plain strings whose meaning is set by whatever reads them through the
     * delegate.
     */
    public final static String JMS_TOPIC_FACTORY = "jms.topic.factory";

    public final static String JMS_TOPIC_FACTORY_JNDI =
        "jms.topic.factory.jndi";

    public final static String JMS_TOPIC_FACTORY_CLASS =
        "jms.topic.factory.class";

    public final static String JMS_QUEUE_FACTORY = "jms.queue.factory";

    public final static String JMS_QUEUE_FACTORY_JNDI =
        "jms.queue.factory.jndi";

    public final static String JMS_QUEUE_FACTORY_CLASS =
        "jms.queue.factory.class";

    public final static String JMS_TOPIC = "jms.topic";

    public final static String JMS_TOPIC_JNDI =
        "jms.topic.jndi";

    public final static String JMS_TOPIC_REPLY = "jms.topic.reply";

    public final static String JMS_TOPIC_REPLY_JNDI =
        "jms.topic.reply.jndi";

    public final static String JMS_TOPIC_DURABLE_NAME =
        "jms.topic.durable";

    public final static String JMS_QUEUE = "jms.queue";

    public final static String JMS_QUEUE_JNDI =
        "jms.queue.jndi";

    public final static String JMS_QUEUE_REPLY = "jms.queue.reply";

    public final static String JMS_QUEUE_REPLY_JNDI =
        "jms.queue.reply.jndi";

    public final static String JMS_REPLY_TIMEOUT =
        "jms.reply.timeout";

    public final static String JMS_REPLY_SELECTOR =
        "jms.reply.selector";

    public final static String JMS_USE_REQUESTOR =
        "jms.use.requestor";

    public final static String JMS_USE_CORRELATION_ID =
        "jms.use.correlation.id";

    public final static String JMS_JNDI_ENVIRONMENT =
        "jms.jndi.environment";

    public final static String JMS_JNDI_INITIAL_CONTEXT =
        "jms.jndi.initial.context";

    /**
     * Loaded reflectively in the constructor. The class must implement Delegate and have an
     * accessible no-argument constructor, or no delegate is created.
     */
    private final static String DEFAULT_DELEGATE =
            "com.syrorio.jbroker.web.core.DelegateImpl";

    public static final String PARAM_INOUT = "jbroker.web.parameter.inout";

    public static final String SOAP_ACTION = "jbroker.web.soap.action";

    public static final String PARAM_NAME = "jbroker.web.parameter.name";

    public static final String AUTH_SCHEME = "jbroker.web.http.auth.scheme";

    public static final String AUTH_SCHEME_HANDLER =
            "jbroker.web.http.auth.scheme.handler";

    private final Delegate _delegate; // may be null
    private final Binding[] _bindings; // array of supported bindings
    private final QName _portType;
    private Binding _currentBinding;
    private ClassInfo _info;
    private transient TypeMappingRegistry _typeMappingRegistry;

    /**
     * Constructor
     * @param portType QName
     * @param bindings Binding[]
     */
    protected Stub(QName portType, Binding[] bindings) {
        _portType = portType;
        _bindings = bindings;
        Delegate delegate = null;
        // Failures while loading or wiring the delegate are printed rather than thrown, so the
        // stub is still constructed.
        try {
            Class delegateClass;
            try {
                // Tries the thread's context class loader first so that a delegate visible only to
                // the application loader is found. On ClassNotFoundException it falls back to the
                // loader of this class.
                delegateClass = Class.forName(DEFAULT_DELEGATE, true,
                                         Thread.currentThread()
                                         .getContextClassLoader());
            }
            catch (ClassNotFoundException ignore) {
                delegateClass = Class.forName(DEFAULT_DELEGATE);
            }
            delegate = (Delegate)delegateClass.newInstance();

            // The delegate gets a back-reference to this stub before any binding is pushed to it.
            delegate.setStub(this);
            // _currentBinding is still null here, so this is bindings[0], or nothing when the
            // array is empty.
            if (_getCurrentBinding() != null) {
                delegate.setCurrentBinding(_getCurrentBinding());
            }
        }
        catch (Throwable x) {
            x.printStackTrace();
        }
        // If loading or instantiating failed, delegate is still null here, matching the field's
        // note.
        _delegate = delegate;
    }

    /**
     * @return String
     */
    public String toString() {
        // Joins the non-null parts with a semicolon, for example "PortType=p;Binding=b". With only
        // a binding it gives "Binding=b", and with neither it gives "".
        StringBuffer buf = new StringBuffer();
        if (_portType != null) {
            buf.append("PortType=");
            buf.append(_portType.toString());
        }

        Binding bind = _getCurrentBinding();
        if (bind != null) {
            if (buf.length() > 0) {
                buf.append(";");
            }
            buf.append("Binding=");
            buf.append(bind.toString());
        }
        return new String(buf);
    }

    // ServiceObject methods

    /**
     * @return Binding[]
     */
    public Binding[] _getBindings() {
        return _bindings;
    }

    /**
     * @return QName
     */
    public QName _getPortType() {
        return _portType;
    }

    /**
     * @return QName
     */
    public QName _getOperationName() {
        return _getDelegate().getOperationName();
    }

    /**
     * @return Binding
     */
    public Binding _getCurrentBinding() {

        // An explicitly set binding wins. Otherwise the first listed binding is used, so with
        // bindings {a, b} and nothing set the result is a, and with an empty array it is null.
        if (_currentBinding != null) {
            return _currentBinding;
        }

        // use first binding if available
        return(_bindings.length > 0) ? _bindings[0]: null;
    }

    /**
     * @param binding Binding
     * @throws MalformedURLException
     */
    public void _setCurrentBinding(Binding binding) throws MalformedURLException {
        // Setting null clears the override so _getCurrentBinding falls back to the first binding.
        // The delegate is left with whatever binding it had last.
        _currentBinding = binding;
        if (_currentBinding != null) {
            _getDelegate().setCurrentBinding(_currentBinding);
        }
    }

    /**
     * @param name String
     * @return Object
     */
    public Object _getProperty(String name) {
        // The property methods store nothing in the stub: each read and write goes straight to the
        // delegate.
        return _getDelegate().getProperty(name);
    }

    /**
     * @param name String
     * @param value String
     * @return String
     */
    public String _setProperty(String name, String value) {
        return _getDelegate().setProperty(name, value);
    }

    /**
     * @param name String
     * @param value Object
     * @throws IllegalArgumentException
     */
    public void _setProperty(String name, Object value) throws
            IllegalArgumentException {
        _getDelegate().setProperty(name, value);
    }

    /**
     * @return Iterator
     */
    public Iterator _getPropertyNames() {
        return _getDelegate().getPropertyNames();
    }

    /**
     * @return TypeMapper
     */
    public TypeMapper _getTypeMapper() {
        // Always throws; type mappings are reached only through the registry.
        throw new Error("use _getTypeMappingRegistry();");
    }

    /**
     * @param typemapper TypeMapper
     */
    public void _setTypeMapper(TypeMapper typemapper) {
    	// Wraps the mapper in a new registry, replacing any registry set before.
    	this._typeMappingRegistry = new DefaultTypeMappingRegistry(typemapper);
    }

    /**
     * @return TypeMappingRegistry
     */
    public TypeMappingRegistry _getTypeMappingRegistry() {
        // The registry field is transient, so a stub rebuilt from serialized bytes returns null
        // here until a mapper or registry is set again.
        return _typeMappingRegistry;
    }

    /**
     * @param typemappingregistry TypeMappingRegistry
     */
    public void _setTypeMappingRegistry(TypeMappingRegistry typemappingregistry)
    {
        this._typeMappingRegistry = typemappingregistry;
    }

    /**
     * @param classinfo ClassInfo
     */
    public void _setClassInfo(ClassInfo classinfo) {
        this._info = classinfo;
    }

    /**
     * @return ClassInfo
     */
    public ClassInfo _getClassInfo() {
        return _info;
    }

    /**
     * @return Delegate
     */
    public Delegate _getDelegate() {
        return _delegate;
    }

    //
    // JRPC methods
    //

    /**
     * @param name String
     * @param twoWay boolean
     * @throws ServiceException
     * @return ClientRequest
     */
    protected ClientRequest _request(String name, boolean twoWay) throws
            ServiceException {
        // Shorthand for a call with encoding style "soap", isDocument false and no SOAP action.
        return _getDelegate().request(name, twoWay, "soap",
                                      false, null);
    }

    /**
     * @param name String
     * @param twoWay boolean
     * @param encodingStyle String
     * @param isDocument boolean
     * @param soapAction String
     * @throws ServiceException
     * @return ClientRequest
     */
    protected ClientRequest _request(String name,
                                     boolean twoWay,
                                     String encodingStyle,
                                     boolean isDocument,
                                     String soapAction) throws
            ServiceException {
        return _getDelegate().request(name, twoWay, encodingStyle,
                                      isDocument, soapAction);
    }

    /**
     * @param name String
     * @param twoWay boolean
     * @param encodingStyle String
     * @param isDocument boolean
     * @param soapAction String
     * @param soapEnvURI String
     * @throws ServiceException
     * @return ClientRequest
     */
    protected ClientRequest _request(String name,
                                     boolean twoWay,
                                     String encodingStyle,
                                     boolean isDocument,
                                     String soapAction,
                                     String soapEnvURI) throws
            ServiceException {

        // Same as the five-argument form, plus an explicit SOAP envelope namespace URI.
        return _getDelegate().request(name, twoWay, encodingStyle,
                                      isDocument, soapAction, soapEnvURI);
    }

    /**
     * @param request ClientRequest
     * @throws ServiceException
     * @throws ApplicationException
     * @return ClientResponse
     */
    protected ClientResponse _invoke(ClientRequest request) throws
            ServiceException, ApplicationException {
        // Sends a request obtained from one of the _request overloads. ApplicationException is
        // passed on to the caller as a checked exception.
        return _getDelegate().invoke(request);
    }

    /**
     * @param response ClientResponse
     */
    protected void _releaseResponse(ClientResponse response) {
        // Returns a response obtained from _invoke to the delegate once the caller is done with
        // it.
        _getDelegate().releaseResponse(response);
    }

    // Handler Chain

    /**
     * @param chain HandlerChain
     */
    public void _setHandlerChain(HandlerChain chain) {
        _getDelegate().setHandlerChain(chain);
    }

    /**
     * @return Reference
     * @throws NamingException
     */
    public Reference getReference() throws NamingException {
        try {
            // Any failure, including a serialization error, is rethrown as a NamingException that
            // keeps only the message text.
            return StubObjectFactory.getReference(this);
        }
        catch (Exception x) {
            throw new NamingException(x.getMessage());
        }

    }

    // A stub rebuilt from its Reference binds its delegate again.
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        // Restores the non-transient fields, including _bindings and _currentBinding, before the
        // current binding is derived from them.
        in.defaultReadObject();
        // Uses the same first-binding fallback as the constructor, so the delegate points at the
        // binding the stub reports.
        if (_getCurrentBinding() != null) {
            _delegate.setCurrentBinding(_getCurrentBinding());
        }
    }

}
