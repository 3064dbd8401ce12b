/*
 * Working replacement of an outside library (VMOMI bindings): the base of faults any method may
 * report.
 */
package com.vmware.vim.binding.vmodl;

/**
 * A fault not declared by a particular method.
 */
public class RuntimeFault extends MethodFault {

   private static final long serialVersionUID = 1L;

   /** Creates a fault with no message. */
   public RuntimeFault() {
   }

   /** Creates a fault with a message. */
   public RuntimeFault(String message) {
      super(message);
   }
}
