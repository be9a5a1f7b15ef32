/*
 * Runtime side behind a Stub, kept Serializable: it holds the stub, the current binding and a set
 * of named properties, and turns operations into requests. Going by the signatures, request builds
 * a ClientRequest to write into, invoke sends it and yields the ClientResponse, and
 * releaseResponse takes that response back.
 */
package com.syrorio.jbroker.web.portable;

import com.syrorio.jbroker.web.Binding;
import com.syrorio.jbroker.web.QName;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.Map;

import javax.xml.rpc.handler.HandlerChain;

/**
 * The runtime side of a Stub: properties, binding, and building and sending requests.
 */
public interface Delegate extends Serializable {

    void setStub(Stub stub);

    QName getOperationName();

    void setCurrentBinding(Binding binding) throws MalformedURLException;

    Object getProperty(String name);

    String setProperty(String name, String value);

    void setProperty(String name, Object value);

    Iterator getPropertyNames();

    Map getProperties();

    ClientRequest request(String operation, boolean twoWay, String encodingStyle,
                          boolean isDocument, String soapAction);

    ClientRequest request(String operation, boolean twoWay, String encodingStyle,
                          boolean isDocument, String soapAction, String soapEnvURI);

    /**
     * A fault surfaces as ApplicationException, whose detail is read lazily from the stream it
     * carries.
     */
    ClientResponse invoke(ClientRequest request) throws ApplicationException;

    void releaseResponse(ClientResponse response);

    void setHandlerChain(HandlerChain chain);
}
