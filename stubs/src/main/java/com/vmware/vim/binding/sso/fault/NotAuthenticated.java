/*
 * Working replacement of an outside library (VMOMI bindings): an SSO admin fault.
 */
package com.vmware.vim.binding.sso.fault;

/**
 * The call needs a session and has none, or the session ended.
 */
public class NotAuthenticated extends ServiceFault {

   private static final long serialVersionUID = 1L;

   /** Creates a fault with no message. */
   public NotAuthenticated() {
   }

   /** Creates a fault with a message. */
   public NotAuthenticated(String message) {
      super(message);
   }
}
