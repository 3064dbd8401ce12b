package com.vmware.vise.vim.commons.vcservice;

/**
 * A connection to a linked VC of the session failed.
 */
public class PeerVcConnectionError extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /**
    * @param url the URL of the VC that could not be reached
    * @param cause the connection failure
    */
   public PeerVcConnectionError(String url, Throwable cause) {
      super("Cannot connect to the VC at " + url, cause);
   }
}
