/*
 * Creates the response objects: a plain reply, one built from properties, and an exception reply.
 */
package com.syrorio.jbroker.web.portable;

import java.util.Properties;

public abstract interface ResponseHandler
{
  public abstract ServerResponse createReply();

  public abstract ServerResponse createReply(Properties properties);

  public abstract ServerResponse createExceptionReply();
}
