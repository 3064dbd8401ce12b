/*
 * Working replacement of an outside library (SSO client): an exception of the token service
 * client.
 */
package com.vmware.vim.sso.client.exception;

/**
 * The token service could not be trusted.
 */
public class ServerSecurityException extends SsoException {

   private static final long serialVersionUID = 1L;

   /**
    * @param message the reason
    */
   public ServerSecurityException(String message) {
      super(message);
   }

   /**
    * @param message the reason
    * @param cause the underlying failure
    */
   public ServerSecurityException(String message, Throwable cause) {
      super(message, cause);
   }
}
