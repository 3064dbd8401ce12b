/*
 * Working replacement of an outside library (SSO client): builds tokens from their XML.
 */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.security.cert.X509Certificate;

import standin.SignedSamlToken;

/**
 * Makes tokens from XML, accepting only those signed by a trusted root.
 */
public final class DefaultTokenFactory {

   private DefaultTokenFactory() {
   }

   /**
    * @param xml the token's XML
    * @param trustedRoots the certificates of the trusted signers
    * @return the token
    * @throws InvalidTokenException when the XML is malformed or the signature does not verify
    *         with any of the roots
    */
   public static SamlToken createToken(String xml, X509Certificate[] trustedRoots)
         throws InvalidTokenException {
      SignedSamlToken token = SignedSamlToken.parse(xml);
      token.verify(trustedRoots);
      return token;
   }
}
