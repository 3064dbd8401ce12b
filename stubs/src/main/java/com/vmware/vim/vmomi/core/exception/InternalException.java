/*
 * Working replacement of an outside library (VMOMI client): a failure of the client itself.
 */
package com.vmware.vim.vmomi.core.exception;

/**
 * The client could not complete a call, e.g. it could not connect; the cause tells why.
 */
public class InternalException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /** Creates the exception with a message and its cause. */
   public InternalException(String message, Throwable cause) {
      super(message, cause);
   }
}
