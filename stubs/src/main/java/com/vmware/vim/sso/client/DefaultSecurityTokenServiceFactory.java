/*
 * Working replacement of an outside library (SSO client): makes security token service clients
 * that reach the service through the in-process endpoint registry of the stand-ins.
 */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InternalError;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.RequestExpiredException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.ServerSecurityException;
import com.vmware.vim.sso.client.exception.SsoException;
import com.vmware.vim.sso.client.exception.TimeSynchronizationException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.HexFormat;

import standin.EndpointRegistry;
import standin.StsEndpoint;

/**
 * Makes {@link SecurityTokenServiceEx} clients.
 */
public final class DefaultSecurityTokenServiceFactory {

   private static final SecureRandom _random = new SecureRandom();

   private DefaultSecurityTokenServiceFactory() {
   }

   /**
    * @param config the client configuration
    * @return a client of the service bound at the configured URL; the binding is looked up on
    *         every request, so nothing needs to be bound yet
    */
   public static SecurityTokenServiceEx getSecurityTokenServiceEx(
         SecurityTokenServiceConfig config) {
      if (config == null || config.getConnectionConfig() == null
            || config.getConnectionConfig().getUrl() == null) {
         throw new IllegalArgumentException("config has no service URL");
      }
      return new StsClient(config);
   }

   /**
    * Hands every request to the {@link StsEndpoint} bound at the configured URL, and takes a
    * returned token only when one of the configured trusted roots signed it.
    */
   private static final class StsClient implements SecurityTokenServiceEx {

      private final SecurityTokenServiceConfig _config;

      StsClient(SecurityTokenServiceConfig config) {
         _config = config;
      }

      @Override
      public SamlToken acquireToken(String userName, String password, TokenSpec spec)
            throws SsoException {
         return checked(endpoint().acquireToken(userName, password, spec));
      }

      @Override
      public SamlToken acquireTokenByCertificate(TokenSpec spec) throws InternalError,
            ServerCommunicationException, ServerSecurityException, RequestExpiredException,
            TimeSynchronizationException, InvalidTokenException, TokenRequestRejectedException,
            CertificateValidationException {
         SecurityTokenServiceConfig.HolderOfKeyConfig hok = _config.getHolderOfKeyConfig();
         if (hok == null || hok.getPrivateKey() == null || hok.getCertificate() == null) {
            throw new IllegalStateException("No holder-of-key key and certificate configured");
         }
         byte[] nonce = new byte[16];
         _random.nextBytes(nonce);
         byte[] data = (System.currentTimeMillis() + ":" + HexFormat.of().formatHex(nonce))
               .getBytes(StandardCharsets.UTF_8);
         byte[] signature;
         try {
            Signature signer = hok.getProvider() == null
                  ? Signature.getInstance("SHA256withRSA")
                  : Signature.getInstance("SHA256withRSA", hok.getProvider());
            signer.initSign(hok.getPrivateKey());
            signer.update(data);
            signature = signer.sign();
         } catch (GeneralSecurityException e) {
            throw new InternalError("Cannot sign the request with the holder-of-key key", e);
         }
         try {
            return checked(endpoint().acquireTokenByCertificate(hok.getCertificate(), data,
                  signature, spec));
         } catch (InternalError | ServerCommunicationException | ServerSecurityException
               | RequestExpiredException | TimeSynchronizationException | InvalidTokenException
               | TokenRequestRejectedException | CertificateValidationException e) {
            throw e;
         } catch (SsoException e) {
            throw new InternalError(e.getMessage(), e);
         }
      }

      @Override
      public SamlToken acquireTokenByToken(SamlToken token, TokenSpec spec) throws SsoException {
         return checked(endpoint().acquireTokenByToken(token, spec));
      }

      @Override
      public SamlToken renewToken(SamlToken token, long lifetimeMs) throws SsoException {
         return checked(endpoint().renewToken(token, lifetimeMs));
      }

      @Override
      public boolean validateToken(SamlToken token) throws SsoException {
         return endpoint().validateToken(token);
      }

      @Override
      public GssNegotiationClient obtainGssNegotiationClient(final TokenSpec spec) {
         return new GssNegotiationClient() {
            @Override
            public GssNegotiationResult negotiateToken(byte[] leg) throws InvalidTokenException,
                  TokenRequestRejectedException, InternalError, ServerCommunicationException,
                  CertificateValidationException {
               GssNegotiationResult result;
               try {
                  result = endpoint().negotiate(leg, spec);
               } catch (InvalidTokenException | TokenRequestRejectedException | InternalError
                     | ServerCommunicationException | CertificateValidationException e) {
                  throw e;
               } catch (SsoException e) {
                  throw new InternalError(e.getMessage(), e);
               }
               if (result == null) {
                  throw new InternalError("The service gave no negotiation result");
               }
               if (result.getToken() != null) {
                  return new GssNegotiationResult(checked(result.getToken()), null);
               }
               if (result.getLeg() == null) {
                  throw new InternalError("The service gave neither a token nor a leg");
               }
               return result;
            }
         };
      }

      /**
       * @return the endpoint bound at the configured URL now
       * @throws ServerCommunicationException when no token service is bound there
       */
      private StsEndpoint endpoint() throws ServerCommunicationException {
         String url = _config.getConnectionConfig().getUrl().toString();
         Object endpoint = EndpointRegistry.lookup(url);
         if (!(endpoint instanceof StsEndpoint)) {
            throw new ServerCommunicationException("No security token service at " + url);
         }
         return (StsEndpoint) endpoint;
      }

      /**
       * Reads the returned token back from its XML and checks its signature, so that only what
       * a trusted root signed is handed on.
       */
      private SamlToken checked(SamlToken token) throws InvalidTokenException {
         if (token == null) {
            throw new InvalidTokenException("The service returned no token");
         }
         return DefaultTokenFactory.createToken(token.toXml(),
               _config.getTrustedRootCertificates());
      }
   }
}
