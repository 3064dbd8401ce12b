/*
 * Working replacement of an outside library (VMOMI bindings): the root object of a VC server.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * The root object of a VC server.
 */
public interface ServiceInstance extends ManagedObject {
}
