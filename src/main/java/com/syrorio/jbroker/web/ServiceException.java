/*
 * Unchecked exception that can carry a wrapped cause, plus a static mapper that turns any
 * throwable into a RemoteException for remote-style callers. mapToRemote first unwraps a
 * ServiceException's target, rethrows errors and runtime exceptions, and converts the known
 * java.net and java.io checked exceptions to their java.rmi counterparts.
 */
package com.syrorio.jbroker.web;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

public class ServiceException extends RuntimeException {
   private static final boolean _debug = false;
   private Throwable _targetEx;

   public ServiceException(String msg) {
      super(msg);
   }

   public Throwable getTargetException() {
      return _targetEx;
   }

   public ServiceException(String message, String content) {
      super(message + ":" + content);
   }

   public ServiceException(Throwable throwable) {
      super(throwable.getMessage());
      _targetEx = throwable;
   }

   public static RemoteException mapToRemote(Throwable t) {
      // Only a ServiceException built from a throwable has a target; message-only ones fall
      // through and are rethrown below as a RuntimeException.
      if (t instanceof ServiceException && ((ServiceException) t)._targetEx != null) {
         t = ((ServiceException) t)._targetEx;
      }

      if (t instanceof RemoteException) {
         return (RemoteException) t;
      }
      if (t instanceof Error) {
         throw (Error) t;
      }
      if (t instanceof RuntimeException) {
         throw (RuntimeException) t;
      }
      Exception e = (Exception) t;
      if (e instanceof UnknownHostException) {
	      return new java.rmi.UnknownHostException(e.getMessage());
      }
      else if (e instanceof ConnectException) {
	      return new java.rmi.ConnectException(e.getMessage());
      } else if (e instanceof FileNotFoundException) {
	      return new NoSuchObjectException(e.getMessage());
      }
      // Any other checked exception is kept as the cause.
      return new RemoteException(e.getMessage(), e);
   }

}
