/*
 * Working replacement of an outside library (SSO client): an exception of the token service
 * client.
 */
package com.vmware.vim.sso.client.exception;

/**
 * The token service, or the client itself, failed while handling a request.
 */
public class InternalError extends SsoException {

   private static final long serialVersionUID = 1L;

   /**
    * @param message the reason
    */
   public InternalError(String message) {
      super(message);
   }

   /**
    * @param message the reason
    * @param cause the underlying failure
    */
   public InternalError(String message, Throwable cause) {
      super(message, cause);
   }
}
