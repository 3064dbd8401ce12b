/*
 * Working replacement of an outside library (VMOMI bindings): the SSO configuration service.
 */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * The SSO configuration service.
 */
public interface ConfigurationManagementService extends ManagedObject {

   /** @return the token issuers' certificates, each Base64 text of its DER encoding */
   String[] getIssuersCertificates();
}
