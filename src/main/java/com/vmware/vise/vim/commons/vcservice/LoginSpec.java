package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

/**
 * What a login by token to a VC needs.
 */
public class LoginSpec {

   /**
    * The SAML token to log in with.
    */
   public SamlToken token;

   /**
    * The private key that signs the login request.
    */
   public PrivateKey privateKey;
}
