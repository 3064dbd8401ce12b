/*
 * Working replacement of an outside library (SSO client): a client exchanging GSS legs with a
 * security token service until it issues a token.
 */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InternalError;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

import javax.annotation.Nullable;

/**
 * Negotiates a token leg by leg.
 */
public interface GssNegotiationClient {

   /**
    * Hands one client leg to the token service.
    *
    * @param leg the client's GSS leg, or null to start
    * @return the token when the negotiation completed, else the service's next leg
    */
   GssNegotiationResult negotiateToken(@Nullable byte[] leg) throws InvalidTokenException,
         TokenRequestRejectedException, InternalError, ServerCommunicationException,
         CertificateValidationException;

   /**
    * The answer to one leg: either a token or the next leg.
    */
   final class GssNegotiationResult {

      private final SamlToken _token;
      private final byte[] _leg;

      /**
       * @param token the issued token when the negotiation is complete, else null
       * @param leg the next leg when the negotiation continues, else null
       */
      public GssNegotiationResult(@Nullable SamlToken token, @Nullable byte[] leg) {
         _token = token;
         _leg = leg;
      }

      /**
       * @return the issued token, or null when the negotiation continues
       */
      @Nullable
      public SamlToken getToken() {
         return _token;
      }

      /**
       * @return the next leg, or null when the negotiation is complete
       */
      @Nullable
      public byte[] getLeg() {
         return _leg;
      }
   }
}
