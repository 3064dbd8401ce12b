/*
 * Working replacement of an outside library (SSO client): the configuration of a security token
 * service client.
 */
package com.vmware.vim.sso.client;

import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

/**
 * Where the token service is, which token signers are trusted, and the client's holder-of-key
 * credentials.
 */
public final class SecurityTokenServiceConfig {

   private final ConnectionConfig _connectionConfig;
   private final X509Certificate[] _trustedRootCertificates;
   private final ExecutorService _executorService;
   private final HolderOfKeyConfig _holderOfKeyConfig;

   /**
    * @param connectionConfig where the service is
    * @param trustedRootCertificates the certificates whose keys may sign tokens
    * @param executorService the executor of the client, may be null
    * @param holderOfKeyConfig the client's key and certificate, null when it has none
    */
   public SecurityTokenServiceConfig(ConnectionConfig connectionConfig,
         X509Certificate[] trustedRootCertificates, ExecutorService executorService,
         @Nullable HolderOfKeyConfig holderOfKeyConfig) {
      _connectionConfig = connectionConfig;
      _trustedRootCertificates = trustedRootCertificates;
      _executorService = executorService;
      _holderOfKeyConfig = holderOfKeyConfig;
   }

   /**
    * The same, with the accepted clock difference to the service; this in-process client has no
    * clock difference to allow for.
    */
   public SecurityTokenServiceConfig(ConnectionConfig connectionConfig,
         X509Certificate[] trustedRootCertificates, ExecutorService executorService,
         @Nullable HolderOfKeyConfig holderOfKeyConfig, long clockToleranceInSeconds) {
      this(connectionConfig, trustedRootCertificates, executorService, holderOfKeyConfig);
   }

   /**
    * @return where the service is
    */
   public ConnectionConfig getConnectionConfig() {
      return _connectionConfig;
   }

   /**
    * @return the certificates whose keys may sign tokens
    */
   public X509Certificate[] getTrustedRootCertificates() {
      return _trustedRootCertificates;
   }

   /**
    * @return the executor of the client
    */
   public ExecutorService getExecutorService() {
      return _executorService;
   }

   /**
    * @return the client's key and certificate, or null
    */
   @Nullable
   public HolderOfKeyConfig getHolderOfKeyConfig() {
      return _holderOfKeyConfig;
   }

   /**
    * The address of the token service and the trust for its SSL certificate.
    */
   public static final class ConnectionConfig {

      private final URL _url;

      /**
       * @param url the service URL
       * @param sslTrust the certificates trusted for the service's SSL connection (an in-process
       *        call has no SSL connection)
       * @param keyStore the client's SSL key store, may be null
       */
      public ConnectionConfig(URL url, X509Certificate[] sslTrust, @Nullable KeyStore keyStore) {
         _url = url;
      }

      /**
       * @return the service URL
       */
      public URL getUrl() {
         return _url;
      }
   }

   /**
    * The client's private key and certificate, for requests signed by the client.
    */
   public static final class HolderOfKeyConfig {

      private final PrivateKey _privateKey;
      private final X509Certificate _certificate;
      private final Provider _provider;

      /**
       * @param privateKey the client's private key
       * @param certificate the client's certificate
       * @param provider the security provider to sign with, null for the default
       */
      public HolderOfKeyConfig(PrivateKey privateKey, X509Certificate certificate,
            @Nullable Provider provider) {
         _privateKey = privateKey;
         _certificate = certificate;
         _provider = provider;
      }

      /**
       * @return the client's private key
       */
      public PrivateKey getPrivateKey() {
         return _privateKey;
      }

      /**
       * @return the client's certificate
       */
      public X509Certificate getCertificate() {
         return _certificate;
      }

      /**
       * @return the security provider to sign with, or null for the default
       */
      @Nullable
      public Provider getProvider() {
         return _provider;
      }
   }
}
