/*
 * A reply stream that, beyond the OutputStream writers, can write a Throwable, optionally with a
 * detail object, an element name and a namespace.
 */
package com.syrorio.jbroker.web.portable;

import java.io.IOException;

public abstract interface ServerResponse extends OutputStream
{
  public abstract void writeException(Throwable exception)
    throws IOException;

  public abstract void writeException(Throwable exception, String name)
    throws IOException;

  public abstract void writeException(Throwable exception, Object detail, String name)
    throws IOException;

  public abstract void writeException(Throwable exception, String ns, String name)
    throws IOException;

  public abstract void writeException(Throwable exception, Object detail, String ns, String name)
    throws IOException;
}
