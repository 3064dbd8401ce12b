/*
 * Working replacement of an outside library (SSO client): an exception of the token service
 * client.
 */
package com.vmware.vim.sso.client.exception;

/**
 * The clocks of the client and the token service differ by more than the tolerance.
 */
public class TimeSynchronizationException extends SsoException {

   private static final long serialVersionUID = 1L;

   /**
    * @param message the reason
    */
   public TimeSynchronizationException(String message) {
      super(message);
   }

   /**
    * @param message the reason
    * @param cause the underlying failure
    */
   public TimeSynchronizationException(String message, Throwable cause) {
      super(message, cause);
   }
}
