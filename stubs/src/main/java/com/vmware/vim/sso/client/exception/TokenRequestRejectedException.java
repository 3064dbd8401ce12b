/*
 * Working replacement of an outside library (SSO client): an exception of the token service
 * client.
 */
package com.vmware.vim.sso.client.exception;

/**
 * The token service refused a request, e.g. for wrong credentials.
 */
public class TokenRequestRejectedException extends SsoException {

   private static final long serialVersionUID = 1L;

   /**
    * @param message the reason
    */
   public TokenRequestRejectedException(String message) {
      super(message);
   }

   /**
    * @param message the reason
    * @param cause the underlying failure
    */
   public TokenRequestRejectedException(String message, Throwable cause) {
      super(message, cause);
   }
}
