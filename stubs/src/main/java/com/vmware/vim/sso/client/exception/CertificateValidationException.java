/*
 * Working replacement of an outside library (SSO client): an exception of the token service
 * client.
 */
package com.vmware.vim.sso.client.exception;

/**
 * A certificate presented to the token service is not valid.
 */
public class CertificateValidationException extends SsoException {

   private static final long serialVersionUID = 1L;

   /**
    * @param message the reason
    */
   public CertificateValidationException(String message) {
      super(message);
   }

   /**
    * @param message the reason
    * @param cause the underlying failure
    */
   public CertificateValidationException(String message, Throwable cause) {
      super(message, cause);
   }
}
