/*
 * Working replacement of an outside library (VMOMI client): what a request is signed with.
 */
package com.vmware.vim.vmomi.core.security;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

/**
 * A holder-of-key token and the private key that signs requests with it.
 */
public interface SignInfo {

   /** @return the key that signs the request */
   PrivateKey getPrivateKey();

   /** @return the token presented with the request */
   SamlToken getToken();
}
