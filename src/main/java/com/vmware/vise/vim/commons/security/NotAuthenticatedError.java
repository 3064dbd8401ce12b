package com.vmware.vise.vim.commons.security;

/**
 * Thrown when the current session is not authenticated.
 */
public class NotAuthenticatedError extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /**
    * Creates the error without a cause.
    */
   public NotAuthenticatedError() {
      super("The session is not authenticated");
   }

   /**
    * @param cause the cause of the error
    */
   public NotAuthenticatedError(Throwable cause) {
      super("The session is not authenticated", cause);
   }
}
