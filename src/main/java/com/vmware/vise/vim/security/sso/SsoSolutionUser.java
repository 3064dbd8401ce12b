package com.vmware.vise.vim.security.sso;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Represents a logged-in solution user (that relies on certificate authentication).
 */
public interface SsoSolutionUser {

   /**
    * Returns the ActAS saml token for the given solution user.
    *
    * @return saml token where authentication of the signature in the assertion is
    *         done using certificate specified in the subjectConfirmation keyInfo.
    * @deprecated Use {@link #getLoggedInToken(SsoDomain)} instead
    */
   @Deprecated
   SamlToken getLoggedInToken();

   /**
    * Returns the ActAS saml token for the given SSO domain.
    *
    * @param domain SSO domain to return token for
    * @return saml token where authentication of the signature in the assertion is
    *         done using certificate specified in the subjectConfirmation keyInfo.
    */
   SamlToken getLoggedInToken(SsoDomain domain);

   /**
    * @return solution user's private key
    */
   PrivateKey getPrivateKey();

   /**
    * @return solution user's certificate
    */
   X509Certificate getCertificate();
}
