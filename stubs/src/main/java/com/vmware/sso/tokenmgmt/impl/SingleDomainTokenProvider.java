/*
 * Working replacement of an outside library (SSO token management client): a token provider
 * holding one token for one SSO domain.
 */
package com.vmware.sso.tokenmgmt.impl;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.sso.tokenmgmt.TokenAcquisitionResult;
import com.vmware.sso.tokenmgmt.TokenException;
import com.vmware.sso.tokenmgmt.TokenProvider;
import com.vmware.vim.sso.client.SamlToken;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

/**
 * Provides a single token for a single domain. Serializable when its token is.
 */
public final class SingleDomainTokenProvider implements TokenProvider, Serializable {

   private static final long serialVersionUID = 1L;

   private final SsoDomain _ssoDomain;
   private final SamlToken _token;

   /**
    * Neither argument is checked.
    *
    * @param ssoDomain the domain of the token
    * @param token the token
    */
   public SingleDomainTokenProvider(SsoDomain ssoDomain, SamlToken token) {
      _ssoDomain = ssoDomain;
      _token = token;
   }

   /**
    * @return the token when the domain is this provider's domain
    * @throws TokenException for any other domain
    */
   @Override
   public SamlToken getTokenForSsoDomain(SsoDomain ssoDomain) throws TokenException {
      if (!Objects.equals(_ssoDomain, ssoDomain)) {
         throw new TokenException("No token for SSO domain " + ssoDomain);
      }
      return _token;
   }

   /**
    * @return a single result: this provider's domain and token
    */
   @Override
   public Collection<TokenAcquisitionResult> getAllTokens() {
      return Collections.singletonList(new TokenAcquisitionResult(_ssoDomain, _token));
   }
}
