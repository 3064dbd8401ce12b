/*
 * Working replacement of an outside library (SSO client): an exception of the token service
 * client.
 */
package com.vmware.vim.sso.client.exception;

/**
 * A token is malformed, tampered with, or not signed by a trusted root.
 */
public class InvalidTokenException extends SsoException {

   private static final long serialVersionUID = 1L;

   /**
    * @param message the reason
    */
   public InvalidTokenException(String message) {
      super(message);
   }

   /**
    * @param message the reason
    * @param cause the underlying failure
    */
   public InvalidTokenException(String message, Throwable cause) {
      super(message, cause);
   }
}
