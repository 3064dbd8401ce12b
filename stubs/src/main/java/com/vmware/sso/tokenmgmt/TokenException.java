/*
 * Working replacement of an outside library (SSO token management client): failure to provide
 * a token.
 */
package com.vmware.sso.tokenmgmt;

/**
 * Thrown when a token provider has no token for a request.
 */
public class TokenException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * @param message the reason
    */
   public TokenException(String message) {
      super(message);
   }
}
