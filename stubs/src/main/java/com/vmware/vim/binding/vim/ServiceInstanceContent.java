/*
 * Working replacement of an outside library (VMOMI bindings): the content of a VC server's root
 * object.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The references a VC server's root object hands out.
 */
public class ServiceInstanceContent {

   /** The custom fields manager, or null when the server has none. */
   public ManagedObjectReference customFieldsManager;
}
