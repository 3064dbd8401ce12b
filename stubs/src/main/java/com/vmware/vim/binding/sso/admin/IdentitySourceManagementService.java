/*
 * Working replacement of an outside library (VMOMI bindings): an SSO admin service.
 */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * An SSO admin service (IdentitySourceManagementService).
 */
public interface IdentitySourceManagementService extends ManagedObject {
}
