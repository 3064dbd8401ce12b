/*
 * Working replacement of an outside library (VMOMI client): what a request is signed with.
 */
package com.vmware.vim.vmomi.core.security.impl;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.security.SignInfo;

import java.security.PrivateKey;

/**
 * A token and its private key.
 */
public class SignInfoImpl implements SignInfo {

   private final PrivateKey _privateKey;
   private final SamlToken _token;

   /** Creates the sign info of a key and a token. */
   public SignInfoImpl(PrivateKey privateKey, SamlToken token) {
      _privateKey = privateKey;
      _token = token;
   }

   @Override
   public PrivateKey getPrivateKey() {
      return _privateKey;
   }

   @Override
   public SamlToken getToken() {
      return _token;
   }
}
