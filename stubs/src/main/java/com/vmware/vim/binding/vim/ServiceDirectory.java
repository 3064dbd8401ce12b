/*
 * Working replacement of an outside library (VMOMI bindings): a VC server's directory of services.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * The directory of services a VC server knows.
 */
public interface ServiceDirectory extends ManagedObject {

   /**
    * One service's endpoint.
    */
   class ServiceEndpoint {
   }
}
