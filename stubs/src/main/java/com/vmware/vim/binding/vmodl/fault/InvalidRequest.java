/*
 * Working replacement of an outside library (VMOMI bindings): the fault for a request the server
 * does not accept.
 */
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

/**
 * The server rejected the request itself, e.g. its version.
 */
public class InvalidRequest extends RuntimeFault {

   private static final long serialVersionUID = 1L;

   /** Creates a fault with no message. */
   public InvalidRequest() {
   }

   /** Creates a fault with a message. */
   public InvalidRequest(String message) {
      super(message);
   }
}
