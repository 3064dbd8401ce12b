/*
 * Working replacement of an outside library (SSO token management client): the outcome of
 * acquiring a token for one SSO domain.
 */
package com.vmware.sso.tokenmgmt;

import com.vmware.vim.sso.client.SamlToken;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * A domain with the token acquired for it, if any.
 */
public final class TokenAcquisitionResult {

   private final SsoDomain _ssoDomain;
   private final SamlToken _token;

   /**
    * @param ssoDomain the domain
    * @param token the token acquired for it, or null when none was
    */
   public TokenAcquisitionResult(SsoDomain ssoDomain, @Nullable SamlToken token) {
      _ssoDomain = ssoDomain;
      _token = token;
   }

   /**
    * @return the token, empty when none was acquired
    */
   public Optional<SamlToken> getToken() {
      return Optional.ofNullable(_token);
   }

   /**
    * @return the domain
    */
   public SsoDomain getSsoDomain() {
      return _ssoDomain;
   }
}
