/*
 * Gathers static helpers for a single sign-on client: building admin-API clients, reading the
 * token service's issuer certificates through them, assembling a token service configuration, and
 * wrapping token acquisition, exchange, renewal, validation and GSS negotiation.
 * createStsConfiguration leads to getStsRootCertificates, which opens an admin client with
 * createSsoAdminClient, reads the service content and then the configuration-management service,
 * and shuts the client down before returning. The configuration, together with a service built by
 * createSts, is then passed to the token methods. Most of them check their arguments, log, and
 * delegate to the service. RSA key pairs and self-signed certificates for HOK use are generated
 * locally.
 */
package com.vmware.vise.vim.security.sso.impl;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.ServiceContent;
import com.vmware.vim.binding.sso.admin.ServiceInstance;
import com.vmware.vim.binding.sso.fault.InvalidCredentials;
import com.vmware.vim.binding.sso.fault.ServiceFault;
import com.vmware.vim.binding.sso.version.version1_5;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidRequest;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.GssNegotiationClient;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.SecurityTokenServiceEx;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTimingException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.RequestExpiredException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.ServerSecurityException;
import com.vmware.vim.sso.client.exception.SsoException;
import com.vmware.vim.sso.client.exception.TimeSynchronizationException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;
import com.vmware.vim.sso.client.util.codec.Base64;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.concurrent.ThreadPoolManager;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.io.StreamUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.vmomi.ClientWithSharedHttpConfig;
import com.vmware.vise.vim.commons.vmomi.HttpConfigurationProvider;
import com.vmware.vise.vim.commons.vmomi.OpIdAwareClientFactory;
import com.vmware.vise.vim.commons.vmomi.VmomiClientHelper;
import com.vmware.vise.vim.connections.SiteAffinityServerEndpointProvider;
import com.vmware.vise.vim.security.sso.SsoConfigurationProvider;
import com.vmware.vise.vim.security.sso.SsoConstants;
import com.vmware.vise.vim.security.sso.SsoServerInfo;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.security.sso.exception.SsoSspiChallenge;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V1CertificateGenerator;

/**
 * Package-private and holds only static members, so callers in this package use it directly and
 * never create an instance.
 */
final class SsoUtilInternal {
   private static final Log _logger = LogFactory.getLog(SsoUtilInternal.class);
   
   /**
    * Regular expression matched with String.matches, so the whole fault message must fit it; the
    * [^']+ part accepts any version suffix inside the first quoted value.
    */
   private static final String SSO_VERSION_NOT_SUPPORTED = "Request version 'urn:sso/version[^']+' and namespace 'urn:sso' are not supported";
   /**
    * Key under which the admin client's HTTP configuration is requested from the provider; the
    * same key is handed to the client wrapper so both refer to one shared entry.
    */
   private static final String SSO_ADMIN_CLIENT_HTTP_CONFIG_ID = "#ssoAdminClientHttpConfigId#";             
   
   static {
      // Runs once when the class is loaded, before any method here, appending Bouncy Castle to the
      // JCA provider list; Security.addProvider does nothing if a provider of that name is already
      // installed.
      Security.addProvider(new BouncyCastleProvider());
   }

   /**
    * Builds a self-signed X.509 v1 certificate for the given key pair: issuer and subject are the
    * same name and it is signed with the pair's own private key. It is synchronized, so concurrent
    * callers generate certificates one at a time.
    */
   public static synchronized X509Certificate createHokCertificate(KeyPair key) throws InvalidKeyException, IllegalStateException,
         NoSuchAlgorithmException, SignatureException, CertificateException, NoSuchProviderException {
      _logger.info("Generating a temporary client certificate to be used with HOK tokens");
      final String issuerName = "C=AU, O=VMware vSphere Client, OU=VMware vSphere Client Temporary Certificate";
      final String subjectName = "C=AU, O=VMware vSphere Client, OU=VMware vSphere Client Temporary Certificate";
      final X509V1CertificateGenerator certGen = new X509V1CertificateGenerator();
      // The serial number is the current time in milliseconds, so two certificates made in the
      // same millisecond share a serial.
      certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
      certGen.setIssuerDN(new X509Principal(issuerName));
      // The validity window reaches one year back from now, 365 × 24 × 60 × 60 × 1000 =
      // 31,536,000,000 ms, which keeps the certificate valid even when the peer's clock runs
      // behind this machine's.
      certGen.setNotBefore(new Date(System.currentTimeMillis() - 365L * 24 * 60 * 60 * 1000));
      // Ends one year ahead, so the whole window is about two years centred on the moment of
      // creation.
      certGen.setNotAfter(new Date(System.currentTimeMillis() + (365L * 24 * 60 * 60 * 1000)));
      certGen.setSubjectDN(new X509Principal(subjectName));
      certGen.setPublicKey(key.getPublic());
      certGen.setSignatureAlgorithm("SHA1WithRSAEncryption");
      final X509Certificate result = certGen.generate(key.getPrivate());
      // checkValidity and verify throw if the fresh certificate is outside its dates or its
      // signature does not match the public key, so a bad certificate is never returned.
      result.checkValidity(new Date());
      result.verify(key.getPublic());
      return result;
   }
   
   @SuppressWarnings("deprecation")
   @Deprecated
   public static Client createSsoAdminClient(SsoServerInfo info, RequestRetryCallback cb, Class<?> vmodlVersion)
         throws URISyntaxException {
            
     // Delegates to the provider-taking overload using the legacy shared HTTP configuration pool.
     return createSsoAdminClient(info, cb, vmodlVersion, 
                           SsoUtil.getLegacyHttpConfigPool());
   }
   
   public static Client createSsoAdminClient(SsoServerInfo info, 
              RequestRetryCallback cb, 
              Class<?> vmodlVersion,
              @Nonnull HttpConfigurationProvider httpConfigProvider) 
              throws URISyntaxException {
      
      // Defaults siteAffinity to true, so the endpoint is chosen by a site-affinity provider
      // rather than taken from the fixed URI.
      return createSsoAdminClient(info, cb, vmodlVersion, httpConfigProvider , true);
   }

   /**
    * Core overload that every other createSsoAdminClient eventually reaches. It throws
    * URISyntaxException for a malformed admin URL before any HTTP configuration is requested, and
    * the returned client is wrapped so it stays tied to the shared configuration entry.
    */
   public static Client createSsoAdminClient(SsoServerInfo info, 
                                             RequestRetryCallback cb, 
                                             Class<?> vmodlVersion,
                                             @Nonnull HttpConfigurationProvider httpConfigProvider,
                                             boolean siteAffinity) 
                                             throws URISyntaxException {
      // Fails fast with an IllegalArgumentException from commons-lang when no provider is given.
      Validate.notNull(httpConfigProvider, "httpConfigProvider is null");            
      URI targetUri = new URI(info.getAdminAppUrl());
      
      // The configuration is looked up by the fixed key and the server's keystore, so clients for
      // the same keystore can reuse it.
      HttpConfiguration httpConfig = httpConfigProvider
                                                      .getHttpConfig(SSO_ADMIN_CLIENT_HTTP_CONFIG_ID,
                                                                     info.getKeyStore(), 
                                                                     null);
      HttpClientConfiguration clientConfiguration = HttpClientConfiguration.Factory.newInstance();
      SsoDomain ssoDomain = info.getSsoDomain();
      clientConfiguration.setHttpConfiguration(httpConfig);
      
      // The retry callback is optional; with null the client keeps its default retry behaviour.
      if (cb != null) {
         clientConfiguration.setRequestRetryCallback(cb);
      }
      URI originalTargetUri = targetUri;
      // With site affinity, the fixed target URI is dropped to null and handed to
      // SiteAffinityServerEndpointProvider, which is then the one source of the endpoint; without
      // it the admin URL is used directly.
      if(siteAffinity) {
         targetUri = null;
         clientConfiguration.setServerEndpointProvider(
                  new SiteAffinityServerEndpointProvider(ssoDomain,
                           originalTargetUri));
      }
      // The vmodlVersion class is resolved through the version map to the version class the client
      // factory expects.
      Client client = OpIdAwareClientFactory.createClient(targetUri,
               VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(vmodlVersion).getVersionClass(), 
               clientConfiguration);
      return new ClientWithSharedHttpConfig(client, httpConfigProvider, SSO_ADMIN_CLIENT_HTTP_CONFIG_ID);      
   }
   
   @Deprecated
   public static Client createSsoAdminClient(SsoServerInfo info, RequestRetryCallback cb)
         throws URISyntaxException {
      // Uses the server's own vmodl version and the deprecated chain, which ends at the legacy
      // HTTP configuration pool.
      return createSsoAdminClient(info, cb, info.getVmodlVersion());
   }

   public static Client createSsoAdminClient(SsoServerInfo info, 
              RequestRetryCallback cb,
              HttpConfigurationProvider httpConfigProvider) 
              throws URISyntaxException {
      
      // Passes true for the final flag, which the next overload forwards as siteAffinity.
      return createSsoAdminClient(info, cb, httpConfigProvider, true);
   }
   
   public static Client createSsoAdminClient(SsoServerInfo info, 
           RequestRetryCallback cb,
           HttpConfigurationProvider httpConfigProvider,
           boolean isLocal) 
           throws URISyntaxException {
      // The isLocal argument is forwarded in the siteAffinity position of the core overload, with
      // the version taken from the server info.
      return createSsoAdminClient(info, cb, info.getVmodlVersion(), httpConfigProvider, isLocal);
   }
   
   @Deprecated
   public static Client createSsoAdminClient(SsoServerInfo info) throws URISyntaxException {
      // The cast picks the callback overload; an uncast null would be ambiguous between this and
      // the HttpConfigurationProvider overload.
      return createSsoAdminClient(info, (RequestRetryCallback)null);
   }

   public static Client createSsoAdminClient(SsoServerInfo info, 
           HttpConfigurationProvider httpConfigProvider)
           throws URISyntaxException {
      // Calls with no retry callback, which then defaults the flag to true and uses the server's
      // vmodl version.
      return createSsoAdminClient(info, null, httpConfigProvider);
   }
      
   /**
    * Performs a remote call returning the admin service's root content, whose references lead to
    * the other admin services. A null client is rejected with IllegalArgumentException before any
    * work.
    */
   public static ServiceContent getSsoAdminServiceContent(Client ssoAdminClient)
         throws InvalidCredentials, ServiceFault {
      if (ssoAdminClient == null) {
         throw new IllegalArgumentException("ssoAdminClient");
      }
      VmodlTypeMap vmodlTypeMap = VmodlTypeMap.Factory.getTypeMap();
      // The managed object reference needs the WSDL type name of ServiceInstance, taken from the
      // type map, paired with the fixed instance id on the next line.
      VmodlType type = vmodlTypeMap.getVmodlType(ServiceInstance.class);
      ManagedObjectReference ssoServiceInstanceMoRef =
            new ManagedObjectReference(type.getWsdlName(), "SsoAdminServiceInstance");
      // The stub is created with this class's class loader so the binding types resolve the same
      // way regardless of the caller's loader.
      ServiceInstance ssoServiceInstance =
            VmomiClientHelper.createStub(ssoAdminClient, ServiceInstance.class,
                  ssoServiceInstanceMoRef, SsoUtilInternal.class.getClassLoader());
      return ssoServiceInstance.retrieveServiceContent();
   }

   /**
    * Fetches the STS issuer certificates through the SSO admin API. A null provider falls back to
    * the legacy shared pool. If the server rejects the request version, the call is retried once
    * with version1_5, after the first client is shut down. The client held last is always shut
    * down in the finally block.
    */
   private static X509Certificate[] getStsRootCertificates(SsoServerInfo info,
                                                           @Nullable HttpConfigurationProvider httpConfigProvider)
   throws URISyntaxException, ServiceFault, CertificateException {
      Client ssoAdminClient = null;
      try {
         _logger.info("Requesting all STS trusted root certificates from " + info.getAdminAppUrl());

         // The fallback is assigned before the first client is built, so the retry client below
         // reuses the same provider.
         if (httpConfigProvider == null) {
            httpConfigProvider = SsoUtil.getLegacyHttpConfigPool();
         }

         ssoAdminClient = createSsoAdminClient(info, httpConfigProvider);
         ServiceContent ssoAdminServiceContent = null;
         try {
            ssoAdminServiceContent = getSsoAdminServiceContent(ssoAdminClient);
         } catch (InvalidRequest e) {
            String message = e.getMessage();
            // A null message or any other text skips the retry and goes to the else branch.
            if (message != null && message.matches(SSO_VERSION_NOT_SUPPORTED)) {
               // If the SSO server is configured to reject this API, try to use V1.5.
               ssoAdminClient.shutdown();
               // The retry client has no retry callback, and since it comes from the core overload
               // with four arguments, site affinity is true.
               ssoAdminClient = createSsoAdminClient(info, null, version1_5.class, httpConfigProvider);
               ssoAdminServiceContent = getSsoAdminServiceContent(ssoAdminClient);
            } else {
               // Something else went wrong.
               throw new RuntimeException(e);
            }
         }
         ManagedObjectReference configurationManagementServiceMor =
               ssoAdminServiceContent.getConfigurationManagementService();
         ConfigurationManagementService configurationManagementService =
               VmomiClientHelper.createStub(ssoAdminClient, ConfigurationManagementService.class,
                     configurationManagementServiceMor, SsoUtilInternal.class.getClassLoader());
         // Each entry is expected to be one Base64 text of a DER-encoded certificate; an empty
         // array gives an empty result.
         String[] result = configurationManagementService.getIssuersCertificates();
         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         List<X509Certificate> certs = new LinkedList<X509Certificate>();
         for (String cert : result) {
            // cert.getBytes() uses the platform default charset, which is enough because Base64
            // text is ASCII.
            byte[] der = Base64.decodeBase64(cert.getBytes());
            // generateCertificate throws CertificateException on bytes that are not a valid
            // certificate, and the exception is passed up to the caller.
            certs.add((X509Certificate)cf.generateCertificate(new ByteArrayInputStream(der)));
         }
         // The order matches the order of entries returned by the server.
         return certs.toArray(new X509Certificate[certs.size()]);
      } finally {
         if (ssoAdminClient != null) {
            ssoAdminClient.shutdown();
         }
      }
   }

   private static void export(Certificate cert, File file, boolean der) {
      OutputStreamWriter out = null;
      FileOutputStream stream = null;
      try {
         byte[] data = cert.getEncoded();
         stream = new FileOutputStream(file);
         if (der) {
            stream.write(data);
         } else {
            out = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
            out.write("-----BEGIN CERTIFICATE-----\n");
            out.write(Base64.encodeBase64String(data));
            out.write("\n-----END CERTIFICATE-----\n");
            out.flush();
         }
      } catch (Exception e) {
         _logger.error("Error when exporting the certificate", e);
      } finally {
         StreamUtil.close(out);
         StreamUtil.close(stream);
      }
   }
      
   /**
    * Generates a fresh 2048-bit RSA key pair on each call; synchronized, so concurrent callers run
    * one at a time.
    */
   public static synchronized KeyPair createHokKeyPair() {
      _logger.info("Generating a temporary RSA key pair to be used with HOK tokens");
      try {
         KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
         keyGen.initialize(2048);
         return keyGen.generateKeyPair();
      } catch (NoSuchAlgorithmException e) {
         _logger.error("Error when generating the private key", e);
         throw new RuntimeException(e);
      }
   }
   
   /**
    * Builds the token service through the library factory with the context class loader set to
    * this class's loader, so any lookups the factory makes through that loader see this module's
    * classes.
    */
   public static SecurityTokenServiceEx createSts(SecurityTokenServiceConfig config) {
      ClassLoader oldCcl = Thread.currentThread().getContextClassLoader();
      try {
         Thread.currentThread().setContextClassLoader(SsoUtilInternal.class.getClassLoader());
         return DefaultSecurityTokenServiceFactory.getSecurityTokenServiceEx(config);
      } finally {
         // Restored in finally, so the caller's thread keeps its own loader even when the factory
         // throws.
         Thread.currentThread().setContextClassLoader(oldCcl);
      }
   }
   
   @Deprecated
   public static SecurityTokenServiceConfig createStsConfiguration(SsoServerInfo info,
         SecurityTokenServiceConfig.HolderOfKeyConfig hokConfig, KeystoreService ksService) throws ServiceFault,
         CertificateException, URISyntaxException, NoSuchAlgorithmException, NoSuchProviderException,
         InvalidKeySpecException, InvalidKeyException, IllegalStateException, SignatureException,
         MalformedURLException {
      // Passes null for both providers, which selects the constructor without clock tolerance and
      // makes getStsRootCertificates fall back to the legacy HTTP configuration pool.
      return doCreateStsConfiguration(info, hokConfig, ksService, null, null);
   }

   /**
    * Non-deprecated entry point: all arguments except hokConfig must be non-null and are checked
    * before any work is done; hokConfig may be null.
    */
   public static SecurityTokenServiceConfig createStsConfiguration(@Nonnull SsoServerInfo info,
                                                                   @Nullable SecurityTokenServiceConfig.HolderOfKeyConfig hokConfig, 
                                                                  @Nonnull KeystoreService ksService, 
                                                                  @Nonnull SsoConfigurationProvider ssoConfigProvider, 
                                                                  @Nonnull HttpConfigurationProvider httpConfigProvider)
         throws ServiceFault,CertificateException, URISyntaxException, 
                NoSuchAlgorithmException, NoSuchProviderException,
                InvalidKeySpecException, InvalidKeyException, 
                IllegalStateException, SignatureException,
                MalformedURLException {
      // Enforce the precondition explicitly
      return doCreateStsConfiguration(ValidationUtil.notNull(info, "info is null"), hokConfig, 
                               ValidationUtil.notNull(ksService, "ksService is null"), 
                               ValidationUtil.notNull(ssoConfigProvider, "ssoConfigProvider is null"),
                               ValidationUtil.notNull(httpConfigProvider, "httpConfigProvider is null"));
   }
   
   /**
    * Makes a network call to the admin API to fetch the issuer certificates, so it can throw
    * ServiceFault, CertificateException and URISyntaxException besides the local configuration
    * errors.
    */
   private static SecurityTokenServiceConfig doCreateStsConfiguration(SsoServerInfo info, 
                                                                      SecurityTokenServiceConfig.HolderOfKeyConfig hokConfig, 
                                                                      KeystoreService ksService,
                                                                      @Nullable SsoConfigurationProvider ssoConfigProvider, 
                                                                      @Nullable HttpConfigurationProvider httpConfigProvider)
   throws ServiceFault, CertificateException, URISyntaxException, 
          NoSuchAlgorithmException, NoSuchProviderException,
          InvalidKeySpecException, InvalidKeyException, 
          IllegalStateException, SignatureException,
          MalformedURLException {
   
      _logger.info("Preparing the STS configuration for " + info.getStsUrl());
      // These certificates are the SSL trust anchors for the connection to the token service; they
      // are separate from the token-signing roots fetched below.
      final X509Certificate[] sslRootCertificates = ksService.getSslTrustCertificates();
      // new URL throws MalformedURLException for a malformed token service URL, before the
      // executor is created.
      SecurityTokenServiceConfig.ConnectionConfig cc =
            new SecurityTokenServiceConfig.ConnectionConfig(new URL(info.getStsUrl()),
                  sslRootCertificates,
                            null);
      WorkerThreadFactory threadFactory = new WorkerThreadFactory("security-token-service-config");
      // One core and one maximum thread over an unbounded queue, so submitted tasks run one at a
      // time in submission order.
      ThreadPoolExecutor threadPoolExecutor =
            new ThreadPoolExecutor(1, 1, 3, TimeUnit.MINUTES,
                  new LinkedBlockingQueue<Runnable>(), threadFactory);
            
      // Lets the single thread end after three idle minutes, so an idle configuration holds no
      // live thread. Each call builds and registers a new executor.
      threadPoolExecutor.allowCoreThreadTimeOut(true);
      ThreadPoolManager.getInstance().register(threadPoolExecutor);
      SecurityTokenServiceConfig stsConfig = null;
      // With a provider, its clock tolerance in seconds is passed on; without one the library's
      // constructor without a tolerance is used.
      if (ssoConfigProvider != null) {
         long clockToleranceInSeconds = ssoConfigProvider.getClockToleranceInSeconds();
         stsConfig =
                  new SecurityTokenServiceConfig(cc, getStsRootCertificates(info, httpConfigProvider), threadPoolExecutor,
                                                 hokConfig, clockToleranceInSeconds);
      }else{
         stsConfig =
                  new SecurityTokenServiceConfig(cc, getStsRootCertificates(info, httpConfigProvider), threadPoolExecutor,
                                                 hokConfig);   
      }
      return stsConfig;
   }
   
   /**
    * Requests a token with user name and password. config and tokenSpec must be non-null; config
    * supplies only the URL for the log line.
    */
   public static SamlToken acquireToken(SecurityTokenServiceConfig config,
         SecurityTokenService sts, String userName, String password, TokenSpec tokenSpec)
         throws CertificateNotYetValidException, InvalidKeyException, IllegalStateException,
         NoSuchAlgorithmException, SignatureException, CertificateException, NoSuchProviderException,
         InvalidKeySpecException, InvalidTokenException, TokenRequestRejectedException,
         com.vmware.vim.sso.client.exception.InternalError, ServerCommunicationException, SsoException {
      if (config == null) {
         throw new IllegalArgumentException("config");
      }
      if (tokenSpec == null) {
         throw new IllegalArgumentException("tokenSpec");
      }
      _logger.info("Acquiring a SAML token for user " + userName + " from "
            + config.getConnectionConfig().getUrl());
      return sts.acquireToken(userName, password, tokenSpec);
   }
   
   public static SamlToken acquireTokenByCertificate(SecurityTokenServiceConfig config,
         SecurityTokenService sts, TokenSpec tokenSpec) 
         throws com.vmware.vim.sso.client.exception.InternalError, ServerCommunicationException, 
                ServerSecurityException, RequestExpiredException,
                TimeSynchronizationException, InvalidTokenException,
                TokenRequestRejectedException, CertificateValidationException {
      // Same argument checks as acquireToken; the request authenticates with the certificate
      // configured in the token service.
      if (config == null) {
         throw new IllegalArgumentException("config");
      }
      if (tokenSpec == null) {
         throw new IllegalArgumentException("tokenSpec");
      }
      _logger.info("Acquiring a SAML token by certificate from "
            + config.getConnectionConfig().getUrl());
      // The context class loader is swapped to this class's loader for the call, as in createSts,
      // and restored in finally whether the call returns or throws.
      ClassLoader oldCcl = Thread.currentThread().getContextClassLoader();
      try {
         Thread.currentThread().setContextClassLoader(SsoUtilInternal.class.getClassLoader());
         return sts.acquireTokenByCertificate(tokenSpec);
      } catch (TimeSynchronizationException e) {
         _logger.error("Time sync error: VC Server and local machine's clocks are out of sync by more than the accepted tolerance.");
         throw e;
      } finally {
         Thread.currentThread().setContextClassLoader(oldCcl);
      }
   }
   
   /**
    * Exchanges an existing token for a new one under tokenSpec; config, token and tokenSpec must
    * all be non-null.
    */
   public static SamlToken acquireTokenByToken(SecurityTokenServiceConfig config,
         SecurityTokenService sts, SamlToken token, TokenSpec tokenSpec)
         throws CertificateNotYetValidException, InvalidKeyException, IllegalStateException,
         NoSuchAlgorithmException, SignatureException, CertificateException, NoSuchProviderException,
         InvalidKeySpecException, InvalidTokenException, TokenRequestRejectedException,
         com.vmware.vim.sso.client.exception.InternalError, ServerCommunicationException, SsoException {
      if (config == null) {
         throw new IllegalArgumentException("config");
      }
      if (token == null) {
         throw new IllegalArgumentException("token");
      }
      if (tokenSpec == null) {
         throw new IllegalArgumentException("tokenSpec");
      }
      _logger.info("Exchanging token " + token.getId() + " for a new one using "
            + config.getConnectionConfig().getUrl());
      return sts.acquireTokenByToken(token, tokenSpec);
   }
   
   /**
    * Parses a token from XML and validates it against the trusted root certificates held in
    * config; an invalid token raises InvalidTokenException.
    */
   public static SamlToken buildToken(SecurityTokenServiceConfig config, String xml)
         throws InvalidTokenException {
      _logger.info("Building a token from its XML representation");
      return DefaultTokenFactory.createToken(xml, config.getTrustedRootCertificates());
   }

   /**
    * Only tokenSpec is checked here; the service builds the negotiation client used by
    * negotiateToken.
    */
   public static GssNegotiationClient obtainGssNegotiationClient(SecurityTokenServiceConfig config,
         SecurityTokenService sts, TokenSpec tokenSpec)
         throws CertificateNotYetValidException, InvalidKeyException, IllegalStateException,
         NoSuchAlgorithmException, SignatureException, CertificateException, NoSuchProviderException,
         InvalidKeySpecException {
      if (tokenSpec == null) {
         throw new IllegalArgumentException("tokenSpec");
      }
      return sts.obtainGssNegotiationClient(tokenSpec);
   }
   
   /**
    * One leg of a multi-leg GSS exchange: the client element arrives as Base64, is decoded and
    * passed to the negotiation client.
    */
   public static SamlToken negotiateToken(GssNegotiationClient client, String clientElement)
         throws SsoSspiChallenge, IOException, InvalidTokenException, TokenRequestRejectedException,
         com.vmware.vim.sso.client.exception.InternalError, ServerCommunicationException, CertificateValidationException {
      GssNegotiationClient.GssNegotiationResult result = client.negotiateToken(Base64.decodeBase64(clientElement));
      // A token in the result means the exchange has finished and the token is returned.
      if (result.getToken() != null) {
         return result.getToken();
      }
      // Otherwise the server's next leg is Base64-encoded and thrown as SsoSspiChallenge, so the
      // caller must answer it and call again with the next client element.
      String leg = Base64.encodeBase64String(result.getLeg());
      throw new SsoSspiChallenge(leg);
   }
   
   
   
   /**
    * Renews a token, passing renewInterval to the service unchanged; config and token must be
    * non-null.
    */
   public static SamlToken renewToken(SecurityTokenServiceConfig config,
         SecurityTokenService sts, SamlToken token, long renewInterval)
         throws CertificateNotYetValidException, InvalidKeyException, IllegalStateException,
         NoSuchAlgorithmException, SignatureException, CertificateException, NoSuchProviderException,
         InvalidKeySpecException, InvalidTokenException, TokenRequestRejectedException,
         com.vmware.vim.sso.client.exception.InternalError, ServerCommunicationException, SsoException {
      if (config == null) {
         throw new IllegalArgumentException("config");
      }
      if (token == null) {
         throw new IllegalArgumentException("token");
      }
      _logger.info("Renewing token " + token.getId() + " using "
            + config.getConnectionConfig().getUrl());
      return sts.renewToken(token, renewInterval);
   }

   /**
    * Returns the service's verdict on the token; config and token must be non-null, and config is
    * used only for the log line.
    */
   public static boolean validateToken(SecurityTokenServiceConfig config,
         SecurityTokenService sts, SamlToken token) throws CertificateNotYetValidException,
         InvalidKeyException, IllegalStateException, NoSuchAlgorithmException, SignatureException,
         CertificateException, NoSuchProviderException, InvalidKeySpecException,
         InvalidTokenException, com.vmware.vim.sso.client.exception.InternalError,
         ServerCommunicationException, SsoException {
      if (config == null) {
         throw new IllegalArgumentException("config");
      }
      if (token == null) {
         throw new IllegalArgumentException("token");
      }
      _logger.info("Validating token " + token.getId() + " using "
            + config.getConnectionConfig().getUrl());
      return sts.validateToken(token);
   }
   
   /**
    * Returns true when the token has more than two minutes left, and false when two minutes or
    * less remain. Throws once it has expired. For example, 300,000 ms left gives true, 90,000 ms
    * left gives false, and 0 ms left throws InvalidTimingException.
    */
   public static boolean checkTokenLifetime(SamlToken token) throws InvalidTokenException {
      // check not null
      if (token == null) {
         // A null token is rejected before any time arithmetic.
         throw new IllegalArgumentException("token");
      }
      
      Date expirationTime = token.getExpirationTime();
      // getTime gives an absolute instant, so the default time zone of Calendar has no effect on
      // the difference below.
      Date now = Calendar.getInstance().getTime();
      // Milliseconds until expiry; a token that expired one second ago gives -1000.
      long timeRemaining = expirationTime.getTime() - now.getTime();              
           
      // Exactly zero counts as expired, so a token at its expiry moment throws rather than
      // returning false.
      if (timeRemaining <= 0) {
         throw new InvalidTimingException("token expired");
      }
      
      // false when the token expires within the next two minutes
      if (timeRemaining <= SsoConstants.MIN_SSO_TOKEN_LIFETIME) {
         return false;
      }
      
      return true;     

   }
   
   /**
    * Throws IllegalArgumentException for a null domain through commons-lang Validate, and for any
    * domain not equal to SsoDomain.getLocal().
    */
   public static void assertIsLocalDomain(SsoDomain ssoDomain) {
      Validate.notNull(ssoDomain);
      if (!ssoDomain.equals(SsoDomain.getLocal())) {
         throw new IllegalArgumentException("For the time being, until we fully migrate to HLM, " +
               "only the local SSO domain is supported");
      }
   }
}
