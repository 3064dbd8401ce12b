/*
 * Working replacement of an outside library (VMOMI bindings): the root object of the SSO admin
 * server.
 */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * The root object of the SSO admin server.
 */
public interface ServiceInstance extends ManagedObject {

   /** @return the references to the server's services */
   ServiceContent retrieveServiceContent();
}
