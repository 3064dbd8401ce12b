/*
 * Working replacement of an outside library (VMOMI client): a TLS failure.
 */
package com.vmware.vim.vmomi.client.exception;

/**
 * The TLS connection to the server failed; the cause tells why.
 */
public class SslException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /** Creates the exception with a message and its cause. */
   public SslException(String message, Throwable cause) {
      super(message, cause);
   }
}
