/*
 * Working replacement of an outside library (VMOMI bindings): the SSO admin session manager.
 */
package com.vmware.vim.binding.sso;

import com.vmware.vim.binding.vmodl.ManagedObject;

/**
 * Opens and closes a session on the SSO admin server.
 */
public interface SessionManager extends ManagedObject {

   /** Logs in with the token and key signing the request. */
   void login();

   /** Ends the session. */
   void logout();
}
