/*
 * Working replacement of an outside library (VMOMI bindings): the custom fields manager of a
 * VC server.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * The custom fields manager of a VC server.
 */
public interface CustomFieldsManager extends ManagedObject {
}
