/*
 * Declares what an implementation exposes: a list of bindings with one chosen as current, a port
 * type and operation name, named properties, type mapping objects, class info and a handler chain.
 * It is serializable and, as Referenceable, can be bound by reference in a JNDI directory.
 */
package com.syrorio.jbroker.web;

import com.syrorio.jbroker.web.mapping.TypeMapper;
import com.syrorio.jbroker.web.portable.annotation.ClassInfo;

import java.io.Serializable;
import java.net.MalformedURLException;

import javax.naming.Referenceable;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerChain;

/**
 * What stubs and skeletons have in common: port type, bindings, properties and type mappings.
 */
public interface ServiceObject extends Serializable, Referenceable {

    Binding[] _getBindings();

    QName _getPortType();

    QName _getOperationName();

    Binding _getCurrentBinding();

    /**
     * The declaration lets implementations reject a binding by throwing MalformedURLException, so
     * callers must handle it.
     */
    void _setCurrentBinding(Binding binding) throws MalformedURLException;

    Object _getProperty(String name);

    String _setProperty(String name, String value);

    TypeMapper _getTypeMapper();

    void _setTypeMapper(TypeMapper mapper);

    TypeMappingRegistry _getTypeMappingRegistry();

    void _setTypeMappingRegistry(TypeMappingRegistry registry);

    void _setClassInfo(ClassInfo info);

    ClassInfo _getClassInfo();

    /**
     * Only a setter is declared, so the chain cannot be read back through this interface.
     */
    void _setHandlerChain(HandlerChain chain);
}
