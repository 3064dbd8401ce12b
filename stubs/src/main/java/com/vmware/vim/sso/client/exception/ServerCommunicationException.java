/*
 * Working replacement of an outside library (SSO client): an exception of the token service
 * client.
 */
package com.vmware.vim.sso.client.exception;

/**
 * The token service cannot be reached.
 */
public class ServerCommunicationException extends SsoException {

   private static final long serialVersionUID = 1L;

   /**
    * @param message the reason
    */
   public ServerCommunicationException(String message) {
      super(message);
   }

   /**
    * @param message the reason
    * @param cause the underlying failure
    */
   public ServerCommunicationException(String message, Throwable cause) {
      super(message, cause);
   }
}
