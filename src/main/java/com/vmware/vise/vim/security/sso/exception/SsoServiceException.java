package com.vmware.vise.vim.security.sso.exception;

/**
 * A failure of an SSO service operation.
 */
public class SsoServiceException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * @param cause the underlying failure
    */
   public SsoServiceException(Throwable cause) {
      super(cause);
   }

   /**
    * @param message the reason
    * @param cause the underlying failure
    */
   public SsoServiceException(String message, Throwable cause) {
      super(message, cause);
   }
}
