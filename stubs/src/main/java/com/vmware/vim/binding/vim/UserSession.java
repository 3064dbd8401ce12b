/*
 * Working replacement of an outside library (VMOMI bindings): a VC server's user session.
 */
package com.vmware.vim.binding.vim;

/**
 * A user's session on a VC server.
 */
public class UserSession {
}
