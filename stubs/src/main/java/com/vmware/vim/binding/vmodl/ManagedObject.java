/*
 * Working replacement of an outside library (VMOMI bindings): the managed object marker type.
 */
package com.vmware.vim.binding.vmodl;

/**
 * A server-side object reached through a stub.
 */
public interface ManagedObject {
}
