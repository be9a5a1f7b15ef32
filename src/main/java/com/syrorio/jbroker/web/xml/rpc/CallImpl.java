package com.syrorio.jbroker.web.xml.rpc;

import com.syrorio.jbroker.web.Binding;
import com.syrorio.jbroker.web.ServiceException;
import com.syrorio.jbroker.web.core.DelegateImpl;
import com.syrorio.jbroker.web.encoding.DefaultTypeMappingRegistry;
import com.syrorio.jbroker.web.encoding.TypeMap;
import com.syrorio.jbroker.web.portable.ClientRequest;
import com.syrorio.jbroker.web.portable.ClientResponse;
import com.syrorio.jbroker.web.soap.PrimitiveTypeMapper;
import com.syrorio.jbroker.web.xml.rpc.handler.HandlerChainImpl;

import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerChain;
import javax.xml.rpc.holders.Holder;

/**
 * An implementation of the JAX-RPC <code>Call</code> interface.
 * 
 */
public final class CallImpl implements Call {

    // Constants
    private String _SOAP = "soap";

    private String _DOCUMENT = "document";

    private String _RPC = "rpc";

    /**
     * This holds a pair of quote characters, the quoted empty SOAPAction used when none is given.
     */
    private String _EMPTY_SAC = "\"\"";

    private String _SOAP_ENC_URI = "http://schemas.xmlsoap.org/soap/encoding/";

    // While true, parameters and the return type may still be changed.
    private boolean _isParameterAndReturnSpecRequired = true;

    private ArrayList _parameterInfos = new ArrayList();

    private QName _returnXMLType;

    private Class _returnJavaType;

    private QName _portType;

    private QName _operationName;

    private final QName _portName;

    private String _endpointAddress;

    private String _schemaURI;

    private HashMap _properties = new HashMap();

    // Output parameters are provided as a map and a list.
    private Map _outParams = new DupMap();

    private PrimitiveTypeMapper _primMapper = PrimitiveTypeMapper
            .getSingleton();

    private DefaultTypeMappingRegistry _typeMappingRegistry = null;

    private Object _returnValue;

    private DelegateImpl _delegate = new DelegateImpl();

    private ServiceImpl _service;

    private static final ArrayList _propertyNames = new ArrayList();
    static {
        _propertyNames.add(Call.ENCODINGSTYLE_URI_PROPERTY);
        _propertyNames.add(Call.OPERATION_STYLE_PROPERTY);
        _propertyNames.add(Call.PASSWORD_PROPERTY);
        _propertyNames.add(Call.SESSION_MAINTAIN_PROPERTY);
        _propertyNames.add(Call.SOAPACTION_URI_PROPERTY);
        _propertyNames.add(Call.SOAPACTION_USE_PROPERTY);
        _propertyNames.add(Call.USERNAME_PROPERTY);
        _propertyNames.add("xmlrpc.schema.uri");
    }

    private boolean _invoked;

    public CallImpl(ServiceImpl service, QName portName) {
        _service = service;
        _portName = portName;
        // The port type starts as an empty-named QName rather than null.
        _portType = new QName("");
        // The service's registry is cast to DefaultTypeMappingRegistry, so any other registry type
        // fails here with ClassCastException.
        setTypeMappingRegistry(service.getTypeMappingRegistry());
        setDefaults();
    }

    /**
     * These defaults are the values getProperty returns until they are overwritten or removed.
     * Encoding is SOAP encoding, the style is rpc, and the SOAPAction is an empty quoted string.
     */
    private void setDefaults() {
        _properties.put(ENCODINGSTYLE_URI_PROPERTY, _SOAP_ENC_URI);
        _properties.put(SOAPACTION_USE_PROPERTY, Boolean.FALSE);
        _properties.put(SOAPACTION_URI_PROPERTY, _EMPTY_SAC);
        _properties.put(SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
        _properties.put(OPERATION_STYLE_PROPERTY, _RPC);
        _properties.put("xmlrpc.schema.uri",
                "http://www.w3.org/2001/XMLSchema");
    }

    /**
     * Tells whether parameter names, modes, types and the return type still
     * have to be set before a <code>Call</code> object can be used to make a
     * remote procedure invocation.
     */
    public boolean isParameterAndReturnSpecRequired(QName operationName) {
        // The operation name is ignored; one flag covers every operation on this call.
        return _isParameterAndReturnSpecRequired;
    }

    /**
     * Adds a parameter type and mode for a specific operation. This signature
     * can be used for static calls.
     * 
     * 
     * @param paramName
     *            Name of the parameter, optionally prefixed with
     *            "{namespace}"
     * @param xmlType
     *            XML type QName of the parameter
     * @param mode
     *            IN, OUT, or INOUT
     */
    public void addParameter(String paramName, QName xmlType, ParameterMode mode) {
        if (!_isParameterAndReturnSpecRequired) {
            throw new JAXRPCException("Parameter spec is complete");
        }

        QName parm = null;

        // A name of the form "{ns}local" is split into namespace and local part. An empty name
        // throws StringIndexOutOfBoundsException here, and a '{' with no '}' after it is kept
        // whole as the local name.
        if (paramName.charAt(0) == '{') {
            int pos = paramName.indexOf("}");
            if (pos > 0) {
                parm = new QName(paramName.substring(1, pos), paramName
                            .substring(pos + 1));
            }
        }

        if (parm == null) {
            parm = new QName(null, paramName);
        }
        addParameter(parm, xmlType, null, mode);
    }

    public void addParameter(String paramName, QName xmlType, Class javaType,
            ParameterMode mode) {
        // Unlike the three-argument form, this one does not check the spec flag first; the QName
        // overload it calls does.
        QName parm = null;

        if (paramName.charAt(0) == '{') {
            int pos = paramName.indexOf("}");
            if (pos > 0) {
                parm = new QName(paramName.substring(1, pos), paramName
                            .substring(pos + 1));
            }
        }

        if (parm == null) {
            parm = new QName(null, paramName);
        }
        addParameter(parm, xmlType, javaType, mode);

    }

    /**
     * Add a parameter type and mode for a specific operation. This method is
     * used for RPC style operations.
     * 
     * 
     * @param paramName
     *            Name of the parameter(part). For rpc style operations the
     *            parameter names and the part names are same.
     * @param xmlType
     *            XML type QName of the parameter
     * @param javaType
     *            java.lang.Class of the parameter; holder types are rejected
     * @param mode
     *            IN, OUT, or INOUT
     */
    public void addParameter(QName paramName, QName xmlType, Class javaType,
            ParameterMode mode) {
        if (!_isParameterAndReturnSpecRequired) {
            throw new IllegalArgumentException("Parameter spec is concrete!");
        }

        // Holder classes are rejected because OUT values are returned through getOutputParams
        // instead.
        if (javaType != null && Holder.class.isAssignableFrom(javaType)) {
            throw new IllegalArgumentException(
                    "holder parameters not allowed");
        }

        _parameterInfos.add(new ParameterInfo(paramName, xmlType, javaType,
                mode));
    }

    /**
     * Returns the xml type of the parameter whose local name is
     * <code>name</code>.
     * 
     * If there is no such parameter for this <code>Call</code> object instance
     * then <code>null</code> is returned.
     */
    public QName getParameterTypeByName(String name) {
        for (int i = 0; i < _parameterInfos.size(); ++i) {
            ParameterInfo info = (ParameterInfo) _parameterInfos.get(i);
            // Only the local part is compared, so the first parameter with that local name wins
            // whatever its namespace.
            if (info.getName().getLocalPart().equals(name)) {
                return info.getXMLType();
            }
        }
        return null;
    }

    /**
     * Set's the return type of this operation.
     */
    public void setReturnType(QName type) {
        if (!_isParameterAndReturnSpecRequired) {
            throw new JAXRPCException("Parameter spec is complete");
        }
        _returnXMLType = type;
    }

    public void setReturnType(QName type, Class javaType) {
        if (!_isParameterAndReturnSpecRequired) {
            throw new JAXRPCException("Parameter spec is complete");
        }
        _returnXMLType = type;
        _returnJavaType = javaType;
    }

    public Class getReturnJavaType() {
        return _returnJavaType;
    }

    /**
     * Gets the type of the return value.
     * 
     * @return The type of the return value and null if there is none
     */
    public QName getReturnType() {

        return _returnXMLType;
    }

    /**
     * Removes all the parameters for this operation. Use this method only if
     * the entire signature is being changed. The signature is provided either
     * by <code>addParameter</code> methods or during dynamic invocation.
     */

    public void removeAllParameters() {
        if (!_isParameterAndReturnSpecRequired) {
            throw new JAXRPCException("Parameter spec is complete");
        }
        _parameterInfos.clear();
    }

    /**
     * Gets the name of the operation associated with this instance of <code>
     * Call</code>
     * 
     * @return QName representing the qualified name of the operation
     */
    public QName getOperationName() {
        return _operationName;
    }

    /**
     * Sets the name of the operation that will be invoked using this instance
     * of <code>Call</code>
     * 
     * @param operationName -
     *            qualified name of the operation
     */
    public void setOperationName(QName operationName) {
        _operationName = operationName;
    }

    /**
     * Gets the qualified name of the port type.
     * 
     * @return QName representing the qualified name of the port type.
     */
    public QName getPortTypeName() {
        return _portType;
    }

    /**
     * Sets the qualified name of the port type.
     * 
     * @param portType -
     *            qualified name of the port type
     */
    public void setPortTypeName(QName portType) {
        _portType = portType;
    }

    /**
     * Gets the URI of the target service endpoint. If there is none, null is
     * returned.
     * 
     * @return The URI of the target service endpoint.
     */
    public String getTargetEndpointAddress() {
        return _endpointAddress;
    }

    public void setTargetEndpointAddress(String address) {
        _endpointAddress = address;
    }

    /**
     * Sets the specified property to the given value.
     * 
     * @param property
     *            The string name of the property
     * @param value
     *            The value that the property should be set to.
     */
    public void setProperty(String property, Object value) {
        if (property == null)
            throw new IllegalArgumentException("Property Name not specified");
        // Only names in the fixed list are accepted. The internal xmlrpc.soap.operation.* entries
        // written during invoke cannot be read or set through this method.
        if (!_propertyNames.contains(property))
            throw new IllegalArgumentException(property
                    + "is an invalid Property");

        if (property != null && property.equals(SOAPACTION_URI_PROPERTY)) {
            if (value == null) {
                _properties.put(property, _EMPTY_SAC);
            } else {
                if (value instanceof String) {
                    String str = (String) value;
                    // A value is quoted only when neither end already has a quote: "a" becomes
                    // "\"a\"", while "\"a" is kept as given. A null value resets to the empty
                    // quoted default.
                    if (str.startsWith("\"") == false
                            && str.endsWith("\"") == false) {
                        str = "\"" + str + "\"";
                    }
                    _properties.put(property, str);
                } else {
                    _properties.put(property, value);
                }
            }
        } else {
            _properties.put(property, value);
        }
    }

    /**
     * Gets the value of a particular property.
     * 
     * @param property
     * @return Value of the property
     */
    public Object getProperty(String property) {
        if (property == null)
            throw new IllegalArgumentException("Property Name not specified");
        if (!_propertyNames.contains(property))
            throw new IllegalArgumentException(property
                    + "is an invalid Property");
        return _properties.get(property);
    }

    /**
     * Removes a particular property.
     * 
     * @param property
     * @throws IllegalArgumentException
     *             if the property is not supported by the implementation
     */
    public void removeProperty(String property) {
        if (property == null)
            throw new IllegalArgumentException("Property Name not specified");
        if (!_propertyNames.contains(property))
            throw new IllegalArgumentException(property
                    + "is an invalid Property");
        _properties.remove(property);
    }

    /**
     * Gets an iterator for the properties supported in the implementation.
     * 
     * @return an Iterator for the property names
     */
    public Iterator getPropertyNames() {
        return _propertyNames.iterator();
    }

    public Object invoke(Object[] params) throws RemoteException {
        _properties.put("xmlrpc.soap.operation.twoWay", Boolean.TRUE);
        if (_operationName == null) {
            throw new IllegalArgumentException(
                    "set operationName before calling this method!");
        }
        return _invoke(_operationName, params);
    }

    public Object invoke(QName operationName, Object[] params)
            throws RemoteException {
        _properties.put("xmlrpc.soap.operation.twoWay", Boolean.TRUE);
        return _invoke(operationName, params);
    }

    /**
     * Invokes the current operation one way with the supplied parameters.
     * Failures are printed, not thrown, and no output is kept.
     * 
     * @param params
     *            The set of parameters for this operation invocation.
     */
    public void invokeOneWay(Object[] params) {
        _properties.put("xmlrpc.soap.operation.twoWay", Boolean.FALSE);

        if (_operationName == null) {
            throw new IllegalArgumentException(
                    "set operationName before calling this method!");
        }

        try {
            _invoke(_operationName, params);
        } catch (Throwable t) {
            t.printStackTrace();

        }
        // Clearing the flag after a one-way call makes getOutputParams and getOutputValues throw
        // until the next two-way call.
        _invoked = false;
    }

    /**
     * Steps run in a fixed order. The style flag and operation name are stored in the properties
     * before the request copies them. The handler chain is set before the delegate sends.
     */
    private Object _invoke(QName operationName, Object[] params)
            throws RemoteException {
        setRequestProperties();

        _properties.put("xmlrpc.soap.operation.name",
                operationName);

        try {
            ClientRequest req = createRequest();
            serializeINParams(params, req);
            List handlerChainData = _service.getHandlerRegistry()
                    .getHandlerChain(_portName);

            // Now set the handler chain

            HandlerChainImpl handlerChain = new HandlerChainImpl(
                    handlerChainData);

            _setHandlerChain(handlerChain);
            ClientResponse response = _delegate.invoke(req);

            deserializeOUTParams(response);

            // This flag is set only after a two-way call's response is fully read, so a failed
            // call leaves the previous value in place.
            _invoked = true;

            return _returnValue;
        } catch (Throwable ex) {
            // The target exception inside a ServiceException is unwrapped before mapping, so
            // callers see the underlying cause as a RemoteException.
            Throwable t = ex;
            if (t instanceof ServiceException) {
                ServiceException e = (ServiceException) t;
                if (e.getTargetException() != null) {
                    t = e.getTargetException();
                }
            }
            throw ServiceException.mapToRemote(t);
        }
    }

    private void setRequestProperties() {

        String style = (String) _properties.get(OPERATION_STYLE_PROPERTY);
        // The style match ignores case, so "RPC" and "Document" are accepted. Any other value,
        // including null after removeProperty, fails at invoke time rather than when it is set.
        boolean isDocument = _DOCUMENT.equalsIgnoreCase(style);
        if (!isDocument && !_RPC.equalsIgnoreCase(style)) {
            throw new IllegalArgumentException("Illegal style for SOAP");
        }
        _properties.put("xmlrpc.soap.operation.isDocument",
                new Boolean(isDocument));
    }

    private ClientRequest createRequest() throws MalformedURLException {
        ClientRequest req = null;

        // The delegate and its transport endpoint read the session flag and the credentials.
        _delegate.setProperty(SESSION_MAINTAIN_PROPERTY, _properties.get(SESSION_MAINTAIN_PROPERTY));
        _delegate.setProperty(USERNAME_PROPERTY, _properties.get(USERNAME_PROPERTY));
        _delegate.setProperty(PASSWORD_PROPERTY, _properties.get(PASSWORD_PROPERTY));
        Binding binding = new Binding(_SOAP, _endpointAddress);
        _delegate.setCurrentBinding(binding);

        req = _delegate.soapRequest(_properties);
        req.setTypeMappingRegistry(_typeMappingRegistry);

        // Pass on the call's properties to the request.

        req._setProperties(_properties);

        return req;
    }

    /* package private */void _setHandlerChain(HandlerChain handlerChain) {
        _delegate.setHandlerChain(handlerChain);
    }

    private void serializeINParams(Object[] params, ClientRequest request)
            throws IOException {

        // Parameters are matched by position, so params must be in addParameter order. A longer
        // params array throws IndexOutOfBoundsException, and a shorter one leaves trailing
        // parameters unwritten.
        for (int i = 0; i < params.length; i++) {
            Object obj = params[i];
            ParameterInfo param = (ParameterInfo) _parameterInfos.get(i);

            // Serialize only the IN (and INOUT) parameters.
            if (param.getParameterMode() != ParameterMode.OUT) {

                request.writeObject(obj, param.getName().getNamespaceURI(),
                        param.getName().getLocalPart());
            }
        }
    }

    private void deserializeOUTParams(ClientResponse response)
            throws IOException {

        // Always reset the output array and the return value.
        _outParams = new DupMap();
        _returnValue = null;

        int paramLength = _parameterInfos.size();
        for (int i = 0; i < paramLength; i++) {
            ParameterInfo param = (ParameterInfo) _parameterInfos.get(i);
            // Deserialize only the OUT (and INOUT) parameters.
            if (param.getParameterMode() != ParameterMode.IN) {
                Class javaClass = param.getJavaType();
                // With no Java type given, the primitive mapper is consulted before the registry,
                // so a primitive mapping wins for the same XML type. If neither knows the type,
                // the class passed to readObject is null.
                if (javaClass == null) {
                    javaClass = getTypeMapping(param.getXMLType());
                }
                try {
                    Object obj = response.readObject(javaClass, param.getName()
                            .getNamespaceURI(), param.getName().getLocalPart());
                    _outParams.put(param.getName().getLocalPart(), obj);
                } catch (EOFException ex) {
                }
            }
        } // for..

        // By default do only one return parameter.
        if (_returnXMLType != null) {
            Class javaClass = _returnJavaType;
            if (javaClass == null) {
                javaClass = getTypeMapping(_returnXMLType);
            }

            try {
                _returnValue = response.readObject(javaClass, _returnXMLType
                        .getNamespaceURI(), _returnXMLType.getLocalPart());

            } catch (EOFException ex) {
                _returnValue = null;
            }
        }
    }

    /**
     * Gets the Map in which the output values of the last invocation are
     * stored. The Map is a <name, value> mapping of <code>String</code>
     * objects to <code>Object</code> values and is replaced on every
     * invocation. Throws a <code>JAXRPCException</code> until a two way
     * invocation occurs.
     * 
     */

    public Map getOutputParams() {
        if (!_invoked) {
            throw new JAXRPCException("Not yet invoked or a one way call!");
        }
        return _outParams;
    }

    /**
     * Returns the list of values for all the output parameters as a
     * <code>List</code> of values. The order of the list reflects the order
     * of the parameter values of the method. Throws a <code>JAXRPCException
     * </code> until an invocation occurs.
     * 
     */
    public List getOutputValues() {
        if (!_invoked)
            throw new JAXRPCException("Not yet invoked or a one way call!");

        ArrayList outputValues = new ArrayList();

        // Values come out in the order they were read from the response, which is the order the
        // OUT and INOUT parameters were added. Duplicate local names each keep their own slot
        // here.
        Iterator iter = _outParams.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry me = (Map.Entry) iter.next();
            outputValues.add(me.getValue());
        }

        return outputValues;
    }

    void setTypeMappingRegistry(TypeMappingRegistry registry) {
        _typeMappingRegistry = (DefaultTypeMappingRegistry) registry;
    }

    /**
     * For dynamic invocation, user can set the schema URI to be used for
     * encoding the arguments and decoding the return value.
     */
    public void setSchemaURI(String uri) {
        // This bypasses the name check but uses a key from the allowed list, so getProperty can
        // still read it.
        _properties.put("xmlrpc.schema.uri", uri);
    }

    /**
     * When doing SOAP requests over HTTP binding, for unknown vendor
     * extensions, set this property to value of SOAPAction used in the SOAP
     * Header over HTTP.
     */
    public void setSOAPActionURI(String uri) {
        // Unlike setProperty, this stores the URI as given, without quoting and without turning
        // null into the empty default.
        _properties.put(SOAPACTION_URI_PROPERTY, uri);
    }

    /**
     * Sets style of SOAP message to <code>document</code> or
     * <code>rpc</code>. Default style is <code>rpc</code>.
     */
    public void setDocumentStyle(boolean document) {
        String style = null;
        if (document)
            style = _DOCUMENT;
        else
            style = _RPC;

        _properties.put(OPERATION_STYLE_PROPERTY, style);
    }

    private Class getTypeMapping(QName stype) {
        Class javaClass = null;
        TypeMap primitive = _primMapper.get(stype);
        if (primitive != null) {
            javaClass = primitive.getJavaType();
        } else {
            TypeMap map = _typeMappingRegistry.get(stype);
            if (map != null) {
                javaClass = map.getJavaType();
            }
        }

        return javaClass;
    }

    private boolean isReturnParam(QName param) {
        return (_returnXMLType != null) && _returnXMLType.equals(param);
    }

    private boolean isReturnType(ParameterInfo param) {
        // Both branches compare only the XML type, so the Java type does not affect the result.
        if (param.getJavaType() != null
                && param.getJavaType().equals(_returnJavaType))
            return param.getXMLType().equals(_returnXMLType);
        else
            return param.getXMLType().equals(_returnXMLType);
    }

    public String toString() {
        return "portName=" + _portName + ":operation=" + _operationName
                + "\nparamters=" + _parameterInfos;
    }

    // /////////////////////////////////////////////////////////////////////////
    //  Private NestedClasses
    // /////////////////////////////////////////////////////////////////////////

    private static final class DupEntry implements Map.Entry {
        private final Object _key;

        private Object _value;

        private DupEntry(Object key, Object value) {
            _key = key;
            _value = value;
        }

        public Object getKey() {
            return _key;
        }

        public Object getValue() {
            return _value;
        }

        public int hashCode() {
            // Both key and value must be non-null here, or hashCode throws; a null read from the
            // response would break hashing of that entry.
            return _key.hashCode() + _value.hashCode();
        }

        public boolean equals(Object other) {
            try {
                DupEntry de = (DupEntry) other;
                // A non-DupEntry argument makes the cast fail and returns false. A null key or
                // value on this side throws instead.
                return _key.equals(de._key) && _value.equals(de._value);
            } catch (ClassCastException e) {
                return false;
            }
        }

        public Object setValue(Object value) {
            Object old = _value;
            _value = value;
            return old;
        }
    }

    // A map that keeps every put entry, including duplicate keys, in order.
    private static final class DupMap extends AbstractMap {
        private final ArrayList _list;

        public DupMap() {
            _list = new ArrayList();
        }

        /**
         * The set wraps the live entry list rather than a snapshot, so entries put after this call
         * also show up through it. Iteration follows insertion order.
         */
        public Set entrySet() {
            return new DupSet(_list);
        }

        /**
         * Lookup is a linear scan that returns the first entry with a matching key, so with
         * duplicate keys later values are reachable only through entrySet or getOutputValues.
         */
        public Object get(Object key) {
            for (int pos = 0; pos < _list.size(); pos++) {
                DupEntry e = (DupEntry) _list.get(pos);
                if (key == null ? e.getKey() == null : key.equals(e.getKey())) {
                    return e.getValue();
                }
            }
            return null;
        }

        public Object put(Object key, Object value) {
            _list.add(new DupEntry(key, value));
            // Every put appends a new entry, so a repeated key is never overwritten; it always
            // returns null because no earlier value is replaced.
            return null;
        }
    }

    private static final class DupSet extends AbstractSet {
        private final ArrayList _list;

        public DupSet(ArrayList list) {
            _list = list;
        }

        public Iterator iterator() {
            return _list.iterator();
        }

        public int size() {
            return _list.size();
        }
    }

    //   Holds the name, types and mode of a parameter.
    // 

    static final class ParameterInfo {
        //Parameter Name
        private QName _name = null;

        public QName getName() {
            return _name;
        }

        //Parameter Type QName
        private QName _xmlType = null;

        public QName getXMLType() {
            return _xmlType;
        }

        //Parameter Java Type
        private Class _javaType = null;

        public Class getJavaType() {
            return _javaType;
        }

        //Parameter Mode
        private ParameterMode _mode = ParameterMode.OUT;

        public ParameterMode getParameterMode() {
            return _mode;
        }

        //CONSTRUCTOR
        /**
         * Create a ParameterInfo without a Java type.
         */
        ParameterInfo(QName name, QName xmlType, ParameterMode mode) {
            _name = name;
            _xmlType = xmlType;
            _mode = mode;
        }

        /**
         * Create a ParameterInfo with a Java type.
         */
        ParameterInfo(QName name, QName xmlType, Class javaType, ParameterMode mode) {
            _name = name;
            _xmlType = xmlType;
            _javaType = javaType;
            _mode = mode;
        }

        public String toString() {
            return "{name=" + _name + ",xmlType=" + _xmlType + ",javaType="
                    + _javaType + ",mode=" + _mode + "}";
        }
    }

}
