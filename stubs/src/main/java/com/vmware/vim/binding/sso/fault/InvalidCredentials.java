/*
 * Working replacement of an outside library (VMOMI bindings): an SSO admin fault.
 */
package com.vmware.vim.binding.sso.fault;

/**
 * The credentials given were not accepted.
 */
public class InvalidCredentials extends ServiceFault {

   private static final long serialVersionUID = 1L;

   /** Creates a fault with no message. */
   public InvalidCredentials() {
   }

   /** Creates a fault with a message. */
   public InvalidCredentials(String message) {
      super(message);
   }
}
