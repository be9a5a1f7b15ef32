/*
 * A service object that can be invoked and takes its handler chain as a plain List.
 */
package com.syrorio.jbroker.web.portable;

import com.syrorio.jbroker.web.ServiceObject;

import java.util.List;

public abstract interface Skeleton extends ServiceObject, InvokeHandler
{
  public abstract void _setHandlerChain(List handlerChain);
}
