/*
 * A readable request that also creates its replies and reports its method and action.
 */
package com.syrorio.jbroker.web.portable;

public abstract interface ServerRequest extends InputStream, ResponseHandler
{
  public abstract String getMethod();

  public abstract String getAction();
}
