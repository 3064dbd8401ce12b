/*
 * Working replacement of an outside library (SSO client): an exception of the token service
 * client.
 */
package com.vmware.vim.sso.client.exception;

/**
 * A request reached the token service after it had expired.
 */
public class RequestExpiredException extends SsoException {

   private static final long serialVersionUID = 1L;

   /**
    * @param message the reason
    */
   public RequestExpiredException(String message) {
      super(message);
   }

   /**
    * @param message the reason
    * @param cause the underlying failure
    */
   public RequestExpiredException(String message, Throwable cause) {
      super(message, cause);
   }
}
