package com.vmware.vise.util.session;

/**
 * Thrown when no session data container exists for a client id.
 */
public class SessionDataContainerMissingException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /**
    * @param message the detail message
    */
   public SessionDataContainerMissingException(String message) {
      super(message);
   }
}
