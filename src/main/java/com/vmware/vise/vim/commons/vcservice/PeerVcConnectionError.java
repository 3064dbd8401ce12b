package com.vmware.vise.vim.commons.vcservice;

/**
 * A connection to a linked VC of the session failed.
 */
public class PeerVcConnectionError extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private final String _url;

   /**
    * @param url the URL of the VC that could not be reached
    * @param cause the connection failure
    */
   public PeerVcConnectionError(String url, Throwable cause) {
      super("Cannot connect to the VC at " + url, cause);
      _url = url;
   }

   /**
    * @return the URL of the VC that could not be reached
    */
   public String getUrl() {
      return _url;
   }
}
