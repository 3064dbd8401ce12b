package com.vmware.vise.core.model;

import java.util.List;

/**
 * An exception made of several exceptions.
 */
public class CompositeException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private final Exception[] _exceptions;

   /**
    * @param exceptions the inner exceptions; elements may be null
    */
   public CompositeException(List<Exception> exceptions) {
      super(exceptions == null ? "0 exceptions" : exceptions.size() + " exceptions");
      _exceptions = exceptions == null
            ? new Exception[0] : exceptions.toArray(new Exception[exceptions.size()]);
   }

   /**
    * @return a copy of the inner exceptions
    */
   public Exception[] getExceptions() {
      return _exceptions.clone();
   }
}
