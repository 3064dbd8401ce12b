package com.vmware.vise.vim.security.sso.impl;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.security.sso.SsoConstants;
import com.vmware.vise.vim.security.sso.SsoServerInfo;
import com.vmware.vise.vim.security.sso.SsoSolutionUser;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The client's own solution user: a key pair and a self-signed certificate made once, and the
 * token of its last certificate login per SSO domain.
 */
public final class NgcSolutionUser implements SsoSolutionUser {

   private static final Log _logger = LogFactory.getLog(NgcSolutionUser.class);

   private static NgcSolutionUser _instance;

   private final KeyPair _keyPair;
   private final X509Certificate _certificate;
   private final Map<SsoDomain, SamlToken> _tokens = new ConcurrentHashMap<>();

   private NgcSolutionUser(KeyPair keyPair, X509Certificate certificate) {
      _keyPair = keyPair;
      _certificate = certificate;
   }

   /**
    * Returns the solution user, making its key pair and certificate on the first call.
    *
    * @return the solution user
    * @throws IllegalStateException when the certificate cannot be made; a later call tries again
    */
   public static synchronized NgcSolutionUser instance() {
      if (_instance == null) {
         KeyPair keyPair = SsoUtilInternal.createHokKeyPair();
         try {
            _instance = new NgcSolutionUser(keyPair,
                  SsoUtilInternal.createHokCertificate(keyPair));
         } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot create the solution user certificate", e);
         }
      }
      return _instance;
   }

   /**
    * Logs in to the STS of the server with the certificate, and keeps the token for the server's
    * SSO domain.
    *
    * @param info the SSO server to log in to
    * @param ksService the SSL trust for the connection
    * @return the token taken
    * @throws SsoServiceException when the login fails
    */
   @SuppressWarnings("deprecation")
   public SamlToken login(@Nonnull SsoServerInfo info, @Nonnull KeystoreService ksService)
         throws SsoServiceException {
      Validate.notNull(info, "info is null");
      Validate.notNull(ksService, "ksService is null");
      SecurityTokenServiceConfig config = null;
      try {
         config = SsoUtilInternal.createStsConfiguration(info,
               new SecurityTokenServiceConfig.HolderOfKeyConfig(_keyPair.getPrivate(),
                     _certificate, null),
               ksService);
         SecurityTokenService sts = SsoUtilInternal.createSts(config);
         TokenSpec tokenSpec =
               SsoUtil.buildTokenSpec(SsoConstants.DEFAULT_SSO_TOKEN_LIFETIME, null, false);
         SamlToken token = SsoUtilInternal.acquireTokenByCertificate(config, sts, tokenSpec);
         _tokens.put(info.getSsoDomain(), token);
         _logger.info("Solution user logged in to SSO domain " + info.getSsoDomain());
         return token;
      } catch (Exception e) {
         throw new SsoServiceException("Solution user login to " + info.getStsUrl() + " failed",
               e);
      } finally {
         // The configuration is used once; its executor is not needed after the login.
         if (config != null) {
            ExecutorService executor = config.getExecutorService();
            if (executor != null) {
               executor.shutdown();
            }
         }
      }
   }

   @Override
   @Deprecated
   @Nullable
   public SamlToken getLoggedInToken() {
      return getLoggedInToken(SsoDomain.getLocal());
   }

   @Override
   @Nullable
   public SamlToken getLoggedInToken(@Nonnull SsoDomain domain) {
      Validate.notNull(domain, "domain is null");
      return _tokens.get(domain);
   }

   @Override
   public PrivateKey getPrivateKey() {
      return _keyPair.getPrivate();
   }

   @Override
   public X509Certificate getCertificate() {
      return _certificate;
   }
}
