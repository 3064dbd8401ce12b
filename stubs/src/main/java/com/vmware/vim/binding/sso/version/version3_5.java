/*
 * Working replacement of an outside library (VMOMI bindings): an SSO admin API version.
 */
package com.vmware.vim.binding.sso.version;

import com.vmware.vim.binding.vmodl.versionId;

/**
 * The SSO admin API version 3_5.
 */
@versionId("sso.version.version3_5")
public final class version3_5 {

   private version3_5() {
   }
}
