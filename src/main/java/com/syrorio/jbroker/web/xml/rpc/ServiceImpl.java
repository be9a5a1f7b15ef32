/*
 * Serves JAX-RPC clients through either a generated stub class or, for a bare interface, a
 * java.lang.reflect.Proxy whose handler turns each interface method into a CallImpl. Both kinds of
 * port draw on the single HandlerRegistryImpl the service owns; a stub gets a HandlerChainImpl
 * built from the chain registered for its port name. The proxy handler keeps per-proxy properties
 * set through the javax.xml.rpc.Stub methods and copies them onto the call before every
 * invocation. Calls are built lazily, one per Method, from the operation description in classInfo.
 * Holder arguments are unwrapped on the way out and refilled from the call's output parameters on
 * the way back.
 */
package com.syrorio.jbroker.web.xml.rpc;

import com.syrorio.jbroker.web.Binding;
import com.syrorio.jbroker.web.encoding.DefaultTypeMappingRegistry;
import com.syrorio.jbroker.web.portable.Stub;
import com.syrorio.jbroker.web.xml.rpc.handler.HandlerChainImpl;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerRegistry;
import javax.xml.rpc.holders.Holder;

/**
 * Base of the generated JAX-RPC service implementations: dynamic calls, the
 * handler registry, and ports as generated stubs or as dynamic proxies.
 */
public abstract class ServiceImpl implements Service {

    /**
     * Supplies the namespace for operation names when no port name is given.
     */
    private final QName _serviceName;

    /**
     * Ports made through getPort(String, ...) read their chain from here when they are created.
     */
    private final HandlerRegistry _handlerRegistry = new HandlerRegistryImpl();

    protected DefaultTypeMappingRegistry _typeMappingRegistry = new DefaultTypeMappingRegistry();

    protected ServiceImpl(QName serviceName) {
        _serviceName = serviceName;
    }

    public QName getServiceName() {
        return _serviceName;
    }

    public TypeMappingRegistry getTypeMappingRegistry() {
        return _typeMappingRegistry;
    }

    public HandlerRegistry getHandlerRegistry() {
        return _handlerRegistry;
    }

    public Call createCall() throws ServiceException {
        return new CallImpl(this, null);
    }

    public Call createCall(QName portName) throws ServiceException {
        return new CallImpl(this, portName);
    }

    /**
     * The operation namespace comes from the port name, or from the service name when the port is
     * null; e.g. port {urn:x}P and "echo" give {urn:x}echo.
     */
    public Call createCall(QName portName, String operationName) throws ServiceException {
        return createCall(portName, new QName((portName != null ? portName : _serviceName).getNamespaceURI(), operationName));
    }

    public Call createCall(QName portName, QName operationName) throws ServiceException {
        Call call = new CallImpl(this, portName);
        call.setOperationName(operationName);
        return call;
    }

    /**
     * Without a port name, the port is found from the stub's port type in the overload below.
     */
    protected Remote getPort(String stubName, Binding binding, DefaultTypeMappingRegistry tmr)
            throws ServiceException {
        return getPort(stubName, binding, null, tmr);
    }

    /**
     * Instantiates the generated stub, binds it (to the given binding or its own first one) and
     * gives it the handler chain registered for the port.
     */
    protected Remote getPort(String stubName, Binding binding, QName portName,
            DefaultTypeMappingRegistry tmr) throws ServiceException {
        try {
            // Loads and initialises the stub with the loader of the concrete service class, so a
            // stub visible only to that loader is still found.
            Class cls = Class.forName(stubName, true, getClass().getClassLoader());
            // The stub needs a public constructor taking a DefaultTypeMappingRegistry; a missing
            // constructor or a failed cast ends in a ServiceException.
            Stub stub = (Stub) cls.getConstructor(new Class[] { DefaultTypeMappingRegistry.class })
                    .newInstance(new Object[] { tmr });
            // Without a given binding the stub re-sets its own current binding; if both are null,
            // the stub is left unbound.
            if (binding == null) {
                binding = stub._getCurrentBinding();
            }
            if (binding != null) {
                stub._setCurrentBinding(binding);
            }
            // Without a port name (getPort(Class)), the port is the one rmi2soap names after the
            // stub's port type.
            for (Iterator i = getPorts(); portName == null && i.hasNext();) {
                QName p = (QName) i.next();
                if (p.getLocalPart().equals(stub._getPortType().getLocalPart() + "Port")) {
                    portName = p;
                }
            }
            // If no port matched, the chain is looked up under the null key, which HashMap
            // accepts; it comes back empty unless a chain was set for null.
            stub._setHandlerChain(new HandlerChainImpl(_handlerRegistry.getHandlerChain(portName)));
            return (Remote) stub;
        } catch (InvocationTargetException e) {
            // Exceptions thrown by the stub's constructor are unwrapped so the ServiceException
            // carries the real cause. This catch must stay ahead of the general one, which would
            // otherwise take it.
            throw new ServiceException(e.getTargetException());
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * A dynamic proxy for the interface that also implements javax.xml.rpc.Stub; each method goes
     * through a Call built from the interface's entry in classInfo.
     */
    protected Remote getPort(Class intf, Binding binding, Map classInfo,
            DefaultTypeMappingRegistry tmr, QName portName) throws ServiceException {
        // classInfo is keyed by the interface's fully qualified name; its value maps method names
        // to operation descriptions with Param<i>, Result and Properties entries.
        Map ops = (Map) classInfo.get(intf.getName());
        if (ops == null) {
            throw new ServiceException("no class info for " + intf.getName());
        }
        PortProxy handler = new PortProxy(ops, tmr, portName);
        // The binding's URL becomes the initial endpoint address; otherwise none is set until
        // _setProperty provides one.
        if (binding != null) {
            handler._props.put(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY, binding.getURLStr());
        }
        // The proxy is defined in the interface's loader and also implements javax.xml.rpc.Stub,
        // so clients can cast to it to set properties.
        return (Remote) Proxy.newProxyInstance(intf.getClassLoader(),
                new Class[] { intf, javax.xml.rpc.Stub.class }, handler);
    }

    private final class PortProxy implements InvocationHandler {
        /**
         * Keyed by method name, so overloaded methods share one entry.
         */
        private final Map _ops;
        private final DefaultTypeMappingRegistry _tmr;
        private final QName _portName;
        /**
         * Properties set through _setProperty, the endpoint address included; they are applied to
         * the call on each invocation.
         */
        private final HashMap _props = new HashMap();
        /**
         * One Call per Method, built on first use and reused afterwards.
         */
        private final HashMap _calls = new HashMap();

        PortProxy(Map ops, DefaultTypeMappingRegistry tmr, QName portName) {
            _ops = ops;
            _tmr = tmr;
            _portName = portName;
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            String name = m.getName();
            if (m.getDeclaringClass() == Object.class) {
                // equals compares proxy identity; hashCode and toString run on this handler
                // instead.
                return name.equals("equals") ? Boolean.valueOf(proxy == args[0]) : m.invoke(this, args);
            }
            if (m.getDeclaringClass() == javax.xml.rpc.Stub.class) {
                if (name.equals("_setProperty")) {
                    _props.put(args[0], args[1]);
                    return null;
                }
                // Besides _setProperty and _getProperty, the remaining Stub method,
                // _getPropertyNames, gets an iterator over the property names.
                return name.equals("_getProperty") ? _props.get(args[0]) : _props.keySet().iterator();
            }
            Call call = (Call) _calls.get(m);
            if (call == null) {
                call = createCall(m);
                _calls.put(m, call);
            }
            // Every stored property is copied on each call, so a change made through _setProperty
            // reaches a cached Call on its next invocation.
            for (Iterator i = _props.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                if (javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY.equals(e.getKey())) {
                    call.setTargetEndpointAddress((String) e.getValue());
                } else {
                    call.setProperty((String) e.getKey(), e.getValue());
                }
            }
            Class[] types = m.getParameterTypes();
            Object[] params = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // A Holder argument is replaced by its public value field, read through the
                // parameter's declared Holder type; a null argument passes as null.
                params[i] = (args[i] instanceof Holder)
                        ? types[i].getField("value").get(args[i]) : args[i];
            }
            Object result;
            try {
                result = call.invoke(params);
            } catch (RemoteException e) {
                // A declared application exception comes back as the cause; it is thrown itself.
                Class[] declared = m.getExceptionTypes();
                for (int i = 0; i < declared.length; i++) {
                    // Declared types that a RemoteException itself fits, such as RemoteException
                    // or Exception, are skipped, so only an application exception is unwrapped; a
                    // null cause matches nothing and the RemoteException is rethrown.
                    if (!declared[i].isAssignableFrom(RemoteException.class) && declared[i].isInstance(e.getCause())) {
                        throw e.getCause();
                    }
                }
                throw e;
            }
            for (int i = 0; i < types.length; i++) {
                if (args[i] instanceof Holder) {
                    // The output value is looked up by the parameter name in the Param<i> entry,
                    // the same name addParameter was given.
                    String pname = ((Properties) ((Map) _ops.get(name)).get("Param" + i))
                            .getProperty(Stub.PARAM_NAME);
                    // Holders are refilled only after a successful call; on an exception they keep
                    // their input values.
                    types[i].getField("value").set(args[i], call.getOutputParams().get(pname));
                }
            }
            return result;
        }

        private Call createCall(Method m) throws Exception {
            // A method missing from the operation map fails on its first call, not when the proxy
            // is created.
            Map op = (Map) _ops.get(m.getName());
            if (op == null) {
                throw new ServiceException("no class info for operation " + m.getName());
            }
            String ns = (_portName != null ? _portName : _serviceName).getNamespaceURI();
            // The cast to CallImpl is needed for setTypeMappingRegistry, which Call does not
            // declare.
            CallImpl call = (CallImpl) ServiceImpl.this.createCall(_portName, new QName(ns, m.getName()));
            call.setTypeMappingRegistry(_tmr);
            Class[] types = m.getParameterTypes();
            for (int i = 0; i < types.length; i++) {
                Properties p = (Properties) op.get("Param" + i);
                String mode = p.getProperty(Stub.PARAM_INOUT);
                // A Holder parameter is registered with the type of its value field; e.g. an
                // IntHolder parameter is registered as int.
                Class type = Holder.class.isAssignableFrom(types[i])
                        ? types[i].getField("value").getType() : types[i];
                // Mode "1" is IN, "3" is INOUT, and anything else, including a missing mode, is
                // OUT; the XML type is passed as null.
                call.addParameter(p.getProperty(Stub.PARAM_NAME), null, type,
                        "1".equals(mode) ? ParameterMode.IN
                        : "3".equals(mode) ? ParameterMode.INOUT : ParameterMode.OUT);
            }
            if (m.getReturnType() != void.class) {
                Properties p = (Properties) op.get("Result");
                // A missing Result entry names the return element "result"; MethodType.wrap boxes
                // primitive return types, so int becomes Integer.
                call.setReturnType(new QName(p == null ? "result" : p.getProperty(Stub.PARAM_NAME)),
                        MethodType.methodType(m.getReturnType()).wrap().returnType());
            }
            Properties p = (Properties) op.get("Properties");
            if (p != null) {
                // The SOAP action comes from the Properties entry; without that entry no
                // SOAPAction property is set.
                call.setProperty(Call.SOAPACTION_URI_PROPERTY, p.getProperty(Stub.SOAP_ACTION));
            }
            return call;
        }
    }

    /** Handler chains (lists of HandlerInfo) per port name; an unknown port gets an empty one. */
    private static final class HandlerRegistryImpl implements HandlerRegistry {
        /**
         * Chains keyed by port QName; null is a valid key.
         */
        private final HashMap _chains = new HashMap();

        /**
         * Returns the stored list itself, and an unknown port gets a new empty list that is
         * stored, so handlers added to the returned list stay registered.
         */
        public List getHandlerChain(QName portName) {
            List chain = (List) _chains.get(portName);
            if (chain == null) {
                chain = new ArrayList();
                _chains.put(portName, chain);
            }
            return chain;
        }

        /**
         * Replaces the chain wholesale and keeps the caller's list as given, so the caller's later
         * changes to it show through.
         */
        public void setHandlerChain(QName portName, List chain) {
            _chains.put(portName, chain);
        }
    }
}
