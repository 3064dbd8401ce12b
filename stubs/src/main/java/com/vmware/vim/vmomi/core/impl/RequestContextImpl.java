/*
 * Working replacement of an outside library (VMOMI client): the data that travels with a
 * request.
 */
package com.vmware.vim.vmomi.core.impl;

import com.vmware.vim.vmomi.core.security.SignInfo;

/**
 * What travels with a request beside its arguments.
 */
public class RequestContextImpl {

   private SignInfo _signInfo;

   /** @return what the request is signed with, or null */
   public SignInfo getSignInfo() {
      return _signInfo;
   }

   /** Sets what the request is signed with. */
   public void setSignInfo(SignInfo signInfo) {
      _signInfo = signInfo;
   }
}
