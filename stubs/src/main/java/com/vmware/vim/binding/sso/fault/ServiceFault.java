/*
 * Working replacement of an outside library (VMOMI bindings): an SSO admin fault.
 */
package com.vmware.vim.binding.sso.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * A fault of the SSO admin server.
 */
public class ServiceFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   /** Creates a fault with no message. */
   public ServiceFault() {
   }

   /** Creates a fault with a message. */
   public ServiceFault(String message) {
      super(message);
   }
}
