/*
 * Working replacement of an outside library (VMOMI bindings): the base of server faults.
 */
package com.vmware.vim.binding.vmodl;

/**
 * A fault a server method reports. Its message is settable; its fault cause is apart from the
 * Java cause.
 */
public class MethodFault extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private String _message;
   private Throwable _faultCause;

   /** Creates a fault with no message. */
   public MethodFault() {
   }

   /** Creates a fault with a message. */
   public MethodFault(String message) {
      super(message);
      _message = message;
   }

   /** @return the message last set */
   @Override
   public String getMessage() {
      return _message;
   }

   /** Sets the fault's message. */
   public void setMessage(String message) {
      _message = message;
   }

   /** @return the fault that caused this one, or null */
   public Throwable getFaultCause() {
      return _faultCause;
   }

   /** Sets the fault that caused this one. */
   public void setFaultCause(Throwable faultCause) {
      _faultCause = faultCause;
   }
}
