/*
 * Working replacement of an outside library (SSO client): the security token service client as
 * handed out by its factory.
 */
package com.vmware.vim.sso.client;

/**
 * The security token service client made by {@link DefaultSecurityTokenServiceFactory}.
 */
public interface SecurityTokenServiceEx extends SecurityTokenService {
}
