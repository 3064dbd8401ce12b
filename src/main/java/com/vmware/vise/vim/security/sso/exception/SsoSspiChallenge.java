package com.vmware.vise.vim.security.sso.exception;

/**
 * Thrown when a GSS negotiation needs another round: carries the server's next leg, Base64
 * encoded, for the caller to relay to the client.
 */
public class SsoSspiChallenge extends Exception {

   private static final long serialVersionUID = 1L;

   private final String _leg;

   /**
    * @param leg the server's next GSS leg, Base64 encoded
    */
   public SsoSspiChallenge(String leg) {
      super("The GSS negotiation continues");
      _leg = leg;
   }

   /**
    * @return the server's next GSS leg, Base64 encoded
    */
   public String getLeg() {
      return _leg;
   }
}
