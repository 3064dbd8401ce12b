package com.vmware.vise.util.session;

/**
 * Thrown when an HTTP session that has been invalidated is used.
 */
public class SessionInvalidatedException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /**
    * @param message the detail message
    * @param cause the error reported by the servlet container, may be null
    */
   public SessionInvalidatedException(String message, Throwable cause) {
      super(message, cause);
   }
}
