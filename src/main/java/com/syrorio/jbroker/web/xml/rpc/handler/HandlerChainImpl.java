/*
 * Runs a list of JAX-RPC handlers as one chain. The constructor builds each handler with its
 * class's no-argument constructor and calls init with its HandlerInfo. Each handle method then
 * walks the list and returns false at the first handler that returns false. Before every pass the
 * chain copies its roles onto the context if it is a SOAPMessageContextImpl, so setRoles has to
 * come before handling for handlers to see those roles.
 */
package com.syrorio.jbroker.web.xml.rpc.handler;

import com.syrorio.jbroker.web.xml.rpc.handler.soap.SOAPMessageContextImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.handler.Handler;
import javax.xml.rpc.handler.HandlerChain;
import javax.xml.rpc.handler.HandlerInfo;
import javax.xml.rpc.handler.MessageContext;

/**
 * A handler chain built from a list of HandlerInfo: each handler is created and initialised in
 * list order. Requests pass the handlers in that order, responses and faults in reverse order;
 * a handler that returns false stops the pass.
 */
public class HandlerChainImpl extends ArrayList implements HandlerChain {

  /**
   * Starts as an empty array instead of null, so getRoles and any context handled before setRoles
   * get a zero-length array.
   */
  private String[] _roles = new String[0];

  public HandlerChainImpl(List handlerInfos) {
    // A null list leaves an empty chain, and its handle methods then return true at once.
    if (handlerInfos == null)
      return;
    for (Iterator i = handlerInfos.iterator(); i.hasNext();) {
      HandlerInfo info = (HandlerInfo) i.next();
      try {
        // Either reflective failure is wrapped in a JAXRPCException naming the class, so one bad
        // entry stops construction part-way through the list.
        Handler handler = (Handler) info.getHandlerClass().newInstance();
        handler.init(info);
        add(handler);
      } catch (InstantiationException e) {
        throw new JAXRPCException("failed to create handler " + info.getHandlerClass().getName(), e);
      } catch (IllegalAccessException e) {
        throw new JAXRPCException("failed to create handler " + info.getHandlerClass().getName(), e);
      }
    }
  }

  public boolean handleRequest(MessageContext context) {
    setContextRoles(context);
    for (int i = 0; i < size(); i++) {
      if (!((Handler) get(i)).handleRequest(context))
        return false;
    }
    return true;
  }

  public boolean handleResponse(MessageContext context) {
    setContextRoles(context);
    // Walks from the last index down: with handlers A, B and C added in that order, a response
    // reaches C, then B, then A.
    for (int i = size() - 1; i >= 0; i--) {
      if (!((Handler) get(i)).handleResponse(context))
        return false;
    }
    return true;
  }

  public boolean handleFault(MessageContext context) {
    setContextRoles(context);
    for (int i = size() - 1; i >= 0; i--) {
      if (!((Handler) get(i)).handleFault(context))
        return false;
    }
    return true;
  }

  public void init(Map config) {
  }

  public void destroy() {
    for (int i = 0; i < size(); i++) {
      ((Handler) get(i)).destroy();
    }
    // Clearing after destroying keeps a later destroy call from reaching the same handlers again.
    clear();
  }

  public String[] getRoles() {
    return _roles;
  }

  public void setRoles(String[] soapActorNames) {
    // A null argument becomes an empty array; a non-null one is stored as given, so later writes
    // to that array show in getRoles and in the contexts.
    _roles = (soapActorNames == null) ? new String[0] : soapActorNames;
  }

  // the handlers see the chain's roles through SOAPMessageContext.getRoles()
  private void setContextRoles(MessageContext context) {
    if (context instanceof SOAPMessageContextImpl)
      ((SOAPMessageContextImpl) context).setRoles(_roles);
  }
}
