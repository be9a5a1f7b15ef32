package com.syrorio.jbroker.web.transport.http;

import com.syrorio.jbroker.util.JavaVMUtil;

import java.net.MalformedURLException;
import java.util.Properties;

public class HttpsHandler extends HttpHandler
{
  public HttpsHandler (Properties properties)
  {
    super (properties);
  }


  public String getProtocol ()
  {
    return "https";
  }


  /**
   * Synchronized so that concurrent first https endpoints do not run SSL setup at the same time.
   */
  static synchronized void init () throws MalformedURLException
  {
    try
    {
      // test if own https URL Handler is available
      Class.forName("com.ixvetro.https.HttpsURLStreamHandlerFactory");

      // prepare SSL for HTTPS
      SSLUtil.init();
    }
    catch (ClassNotFoundException cnfe)
    {
      // On post-1.3 VMs a missing class is not an error, because the VM's own https handler is
      // expected to parse the URL.
      if (JavaVMUtil.isPost13 ())
      {
        /* with JDK 1.3.0+, if using JSSE package, then
         * we assume that an https handler class already exists
         * that handles HTTPS url.
         */
        return;
      }
      // On older VMs there is no https handler at all, so it fails here instead of at URL
      // construction.
      throw new MalformedURLException ("failed to set https handler; please ensure that jbroker-ssl.jar is in your CLASSPATH");
    }
    catch (NoClassDefFoundError e)
    {
      if (JavaVMUtil.isPost13 ())
      {
        /* with JDK 1.3.0+, if using JSSE package, then
         * we assume that https handler class already exists
         * (e.g. com.sun.net.ssl.internal.
         * HttpsURLStreamHandlerFactory); in this case, the
         * NoClassDefFoundError exception will be thrown from
         * SSLUtil.init(); in this case, we can ignore this
         * exception and simply return
         */
        return;
      }
      throw new MalformedURLException ("failed to set https handler; please ensure that jbroker-ssl.jar is in your CLASSPATH");
    }
  }
}
