/*
 * Working replacement of an outside library (SSO client): an exception of the token service
 * client.
 */
package com.vmware.vim.sso.client.exception;

/**
 * A token is outside its validity period.
 */
public class InvalidTimingException extends InvalidTokenException {

   private static final long serialVersionUID = 1L;

   /**
    * @param message the reason
    */
   public InvalidTimingException(String message) {
      super(message);
   }

   /**
    * @param message the reason
    * @param cause the underlying failure
    */
   public InvalidTimingException(String message, Throwable cause) {
      super(message, cause);
   }
}
