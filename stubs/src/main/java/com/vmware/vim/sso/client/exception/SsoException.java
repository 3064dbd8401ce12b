/*
 * Working replacement of an outside library (SSO client): an exception of the token service
 * client.
 */
package com.vmware.vim.sso.client.exception;

/**
 * Base of the checked exceptions of the token service client.
 */
public class SsoException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * @param message the reason
    */
   public SsoException(String message) {
      super(message);
   }

   /**
    * @param message the reason
    * @param cause the underlying failure
    */
   public SsoException(String message, Throwable cause) {
      super(message, cause);
   }
}
