/*
 * Working replacement of an outside library (SSO token management client): a source of tokens
 * per SSO domain.
 */
package com.vmware.sso.tokenmgmt;

import com.vmware.vim.sso.client.SamlToken;

import java.util.Collection;

/**
 * Provides the tokens of a user, one per SSO domain.
 */
public interface TokenProvider {

   /**
    * @param ssoDomain the domain
    * @return the token for the domain
    * @throws TokenException when the provider has no token for the domain
    */
   SamlToken getTokenForSsoDomain(SsoDomain ssoDomain) throws TokenException;

   /**
    * @return one result per domain the provider knows
    */
   Collection<? extends TokenAcquisitionResult> getAllTokens();
}
