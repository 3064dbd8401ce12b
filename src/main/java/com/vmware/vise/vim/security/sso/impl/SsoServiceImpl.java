package com.vmware.vise.vim.security.sso.impl;

import com.google.common.collect.ImmutableMap;
import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.sso.client.GssNegotiationClient;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.core.exception.InternalException;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.vmomi.HttpConfigurationProvider;
import com.vmware.vise.vim.security.sso.SsoConfigurationProvider;
import com.vmware.vise.vim.security.sso.SsoLocator;
import com.vmware.vise.vim.security.sso.SsoServerInfo;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.SsoSolutionUser;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Encapsulates the logic needed to contact the STS besides the necessary configuration.
 */
public class SsoServiceImpl implements SsoService  {

   /**
    * STS config holder reference;
    */
   private volatile STSConfigHolder _stsConfigHolder;

   /**
    * Reference to the STS config refresher task. If it's non-null then the task is already running;
    * when finished, we'll update this reference. A two-step update is necessary in order to
    * guarantee that only one refresher task will run at any given time.
    */
   private final AtomicReference<Future<STSConfigHolder>> _stsConfigHolderRefresherTaskRef =
      new AtomicReference<Future<STSConfigHolder>>(null);

   /**
    * sso service locator
    */
   private final SsoLocator _ssoLocator;

   /**
    * flag determines wether to acquire a token with holder of key or not.
    */
   private boolean _useHokToken = false;

   /**
    * NGC solution user
    */
   private final SsoSolutionUser _ngcSolutionUser;

   /**
    * keystorage service
    */
   private final KeystoreService _ksService;

   /**
    * Service providing the SSL HTTP configuration.
    */
   @Nullable
   private final HttpConfigurationProvider _httpConfigProvider;

   /**
    * Service providing the SSO configuration. If <code>null</code> then the deprecated
    * constructor has been used.
    */
   @Nullable
   private final SsoConfigurationProvider _ssoConfigProvider;

   /**
    * Set only when HoK is on and the solution user lacks a certificate or key.
    */
   private KeyPair _hokKeyPair;

   private X509Certificate _hokCertificate;

   private static final Log _logger = LogFactory.getLog(SsoServiceImpl.class);

   /**
    * Threshold for the execution time of the STSConfig refresher task.
    */
   private static final long TASK_COMPLETION_THRESHOLD_NANOS = TimeUnit.SECONDS.toNanos(2);

   /**
    * Threshold for the time to acquire a lock.
    */
   private static final long LOCK_ACQUISITION_THRESHOLD_NANOS = TimeUnit.SECONDS.toNanos(1);

   /**
    * stsFcatory used to create STS pool
    */
   private StsPoolableObjectFactory _stsFactory = null;

   /**
    * stsPool keeps a number of STS objects to handle STS requests
    */
   private volatile GenericObjectPool _stsPool = null;

   /**
    * the maximum number of STS objects stsFactory can create
    */
   private static final int MAX_STS_POOL_SIZE = 20;

   /**
    * Constructor
    *
    * @param ssoLocator
    * @param useHokToken
    * @param ngcSolutionUser null may be passed here in which case a self-signed certificate
    *        would be obtain with the {@see SecurityTokenServiceConfig} JCEKS API
    * @param ksService
    * @deprecated Please use the other constructor
    */
   @Deprecated
   public SsoServiceImpl(SsoLocator ssoLocator,
                         boolean useHokToken,
                         SsoSolutionUser ngcSolutionUser,
                         KeystoreService ksService) {
      // The deprecated path has no SSO configuration provider and uses the legacy HTTP pool.
      this(false, // trusted
           ssoLocator, // ssoLocator
           useHokToken, // useHokToken
           ngcSolutionUser, // ngcSolutionUser
           ksService, // ksService
           null, // ssoConfigProvider
           SsoUtil.getLegacyHttpConfigPool());
   }

   /**
    * Constructor
    *
    * @param ssoLocator
    * @param useHokToken
    * @param ngcSolutionUser <code>null</code> may be passed here in which case a self-signed
    *        certificate would be obtain with the {@see SecurityTokenServiceConfig} JCEKS API
    * @param ksService
    * @param ssoConfigProvider the provider of the SSO configuration
    * @param httpConfigProvider the provider of the HTTP connection configuration
    */
   public SsoServiceImpl(
         @Nonnull SsoLocator ssoLocator,
         boolean useHokToken,
         @Nullable SsoSolutionUser ngcSolutionUser,
         @Nonnull KeystoreService ksService,
         @Nonnull SsoConfigurationProvider ssoConfigProvider,
         @Nonnull HttpConfigurationProvider httpConfigProvider) {
      // The null checks run before the private constructor, so a null argument fails before
      // initialize().
      this(true, // trusted
           ValidationUtil.notNull(ssoLocator, "ssoLocator is null"),
           useHokToken,
           ngcSolutionUser, // ngcSolutionUser
           ValidationUtil.notNull(ksService, "ksService is null"),
           ValidationUtil.notNull(ssoConfigProvider,
                                  "ssoConfigurationProvider is null"),
           ValidationUtil.notNull(httpConfigProvider,
                                  "httpConfigurationProvider is null"));
   }

   /**
    * Common private constructor.
    *
    * @param trusted
    * @param ssoLocator
    * @param useHokToken
    * @param ngcSolutionUser <code>null</code> may be passed here in which case a self-signed
    *        certificate would be obtain with the {@see SecurityTokenServiceConfig} JCEKS API
    * @param ksService
    * @param ssoConfigProvider the provider of the SSO configuration
    * @param httpConfigProvider the provider of the HTTP connection configuration
    */
   private SsoServiceImpl(
         boolean trusted,
         SsoLocator ssoLocator,
         boolean useHokToken,
         SsoSolutionUser ngcSolutionUser,
         KeystoreService ksService,
         @Nullable SsoConfigurationProvider ssoConfigProvider,
         @Nullable HttpConfigurationProvider httpConfigProvider) {
      _ssoLocator = ssoLocator;
      _useHokToken = useHokToken;
      _ngcSolutionUser = ngcSolutionUser;
      _ksService = ksService;
      _ssoConfigProvider = ssoConfigProvider;
      _httpConfigProvider = httpConfigProvider;
      // Runs after every field is assigned, because it reads _useHokToken and _ngcSolutionUser.
      initialize();
   }

   /**
    * Initialization method.
    */
   private void initialize() {
      // generate a self-signed holder-of-key certificate if the solution user doesn't provide one
      if ((_useHokToken == true)
            && (_ngcSolutionUser == null || _ngcSolutionUser.getCertificate() == null || _ngcSolutionUser.getPrivateKey() == null)) {
         initHokCertificate();
      }
   }

   /**
    * Initialize a self-signed certificate if the one
    *    obtained from the NGC solution user is null and
    *    use holder-of-key switch tool on.
    */
   private void initHokCertificate() {
      _hokKeyPair = SsoUtilInternal.createHokKeyPair();
      try {
         // On failure the error is only logged and _hokCertificate stays null; construction still
         // completes.
         _hokCertificate = SsoUtilInternal.createHokCertificate(_hokKeyPair);
      } catch (Exception e) {
         _logger.error("Error when generating hok certificate.", e);
      }
   }

   /**
    * Fetch an STS instance.
    *
    * @return STS service and config objects.
    * @throws Exception
    */
   private Pair<SecurityTokenService, SecurityTokenServiceConfig> getSts() throws Exception {
      // Read before the refresh so a replaced config instance can be detected below. It is read
      // outside the lock, so concurrent callers may each see a change and rebuild the pool more
      // than once.
      final SecurityTokenServiceConfig prevStsConfig =
         _stsConfigHolder != null ? _stsConfigHolder.getSTSConfig() : null;
      final SecurityTokenServiceConfig newStsConfig = getStsConfig();

      // Measures only the wait for the monitor; the result is used for logging, and nothing times
      // out.
      final long beforeLockingNanos = System.nanoTime();

      synchronized (this) { // Guard access to _stsPool

         long elapsedLockingNanos = System.nanoTime() - beforeLockingNanos;
         if (elapsedLockingNanos > LOCK_ACQUISITION_THRESHOLD_NANOS) {
            _logger.warn("Acquisition of lock in getSts() took too long: "
                         + TimeUnit.NANOSECONDS.toMillis(elapsedLockingNanos) + " ms");
         }

         // clearStsPool() and createStsObjectPool() also lock this. Java monitors are reentrant,
         // so calling them here does not deadlock.
         if (isStsObjectPoolCreationRequired(prevStsConfig, newStsConfig)) {
            clearStsPool();
            // clearStsPool() has just nulled _stsPool, so the early return in
            // createStsObjectPool() does not skip this.
            createStsObjectPool(newStsConfig);
         }

         // With WHEN_EXHAUSTED_BLOCK and no wait limit set, this waits once 20 instances are out,
         // and it waits while holding this monitor. returnSts() must stay unsynchronized, or a
         // blocked borrower could never be released.
         final SecurityTokenService sts = (SecurityTokenService) _stsPool.borrowObject();
         return new Pair<SecurityTokenService, SecurityTokenServiceConfig>(sts, newStsConfig);
      }
   }

   /**
    * Clears the STS instances pool, if one exists.
    */
   private synchronized void clearStsPool() {
      if (_stsPool == null) {
         return;
      }
      try {
         _stsPool.close();
      } catch (Exception e) {
         // Ignoring the error
      }
      // Null forces the next getSts() to build a new pool.
      _stsPool = null;
   }

   /**
    * Determines if an STS instances pool must be (re)created
    */
   private boolean isStsObjectPoolCreationRequired(SecurityTokenServiceConfig stsConfig1,
                                                   SecurityTokenServiceConfig stsConfig2)
      throws Exception {
      if (_stsPool == null) {
         return true;
      }
      // Maybe a data model simplification would eventually pay bigger dividends, but...
      return stsConfig1 != stsConfig2;
   }

   /**
    * Add STS back to the pool. It is ok to pass a null to this method.
    */
   private void returnSts(SecurityTokenService sts) {
      // Null-safe for callers whose getSts() failed before an instance was borrowed. If the pool
      // was cleared meanwhile, the instance is simply dropped.
      if (_stsPool == null || sts == null) {
         return;
      }

      try {
         _stsPool.returnObject(sts);
      } catch (Exception e) {
         _logger.error("Error when returning STS instance back to the pool.", e);
      }
   }

   /**
    * Obtain an STSConfig
    * @return STS configuration
    * @throws Exception
    */
   private SecurityTokenServiceConfig getStsConfig() throws Exception {
      // Single-flight refresh. At most one refresher task sits in the reference at a time. The
      // thread that installs it runs it inline, and every other caller waits on that same Future.
      // Each call starts a new refresh unless one is already in flight, so the locator is queried
      // on every STS use.
      do {
         Future<STSConfigHolder> stsConfigHolderRefresherTask = _stsConfigHolderRefresherTaskRef.get();
         boolean ranTaskInThisThread = false;
         final boolean debugEnabled = _logger.isDebugEnabled();
         final long whenStartedNanos;

         if (stsConfigHolderRefresherTask != null) {
            if (debugEnabled) {
               _logger.debug("An STS config refresher task already exists. (" +
                             stsConfigHolderRefresherTask + ") Will wait for its result.");
            }
            whenStartedNanos = System.nanoTime();
         } else {
            FutureTask<STSConfigHolder> ownTask =
               new FutureTask<STSConfigHolder>(new STSConfigRefresherTask());
            if (_stsConfigHolderRefresherTaskRef.compareAndSet(null, ownTask)) {
               try {
                  if (debugEnabled) {
                     _logger.debug("Will run an STS config refresher task in the current thread: " +
                                   ownTask);
                  }
                  stsConfigHolderRefresherTask = ownTask;
                  ranTaskInThisThread = true;
                  whenStartedNanos = System.nanoTime();
                  ownTask.run();
               } finally {
                  // Clears the slot only if it still holds our task, so the next caller starts a
                  // fresh refresh. It runs in finally so that an exception from run() cannot leave
                  // a finished task in the slot forever.
                  _stsConfigHolderRefresherTaskRef.compareAndSet(ownTask, null);
               }
            } else {
               // Another thread installed its task between our read and our compareAndSet. Loop
               // round, read its task and wait on it rather than running a second refresh.
               continue;
            }
         }
         Exception refresherTaskException = null;
         try {
            // For the thread that ran the task it is already done, so this returns at once.
            // Waiters block for up to 2 minutes. A task failure arrives wrapped in
            // ExecutionException, and a slow one ends in TimeoutException.
            return stsConfigHolderRefresherTask.get(2, TimeUnit.MINUTES).getSTSConfig();
         } catch (Exception e) {
            refresherTaskException = e;
            // With nothing cached there is no fallback, so the failure reaches the caller. An
            // invalid HoK certificate reaches it too, as the cached config holds the same one.
            if (_stsConfigHolder == null || e.getCause() instanceof CertificateExpiredException
                  || e.getCause() instanceof CertificateNotYetValidException) {
               throw e;
            }
            _logger.error("The retrieval of STSConfig failed " +
                          "but since we have a previous cached instance, we'll use " +
                          "it and hopefully it will do the job", e);
         } finally {
            long elapsedNanos = System.nanoTime() - whenStartedNanos;
            if (elapsedNanos > TASK_COMPLETION_THRESHOLD_NANOS) {
               _logger.warn("An STS config refresher task took too long: "
                            + TimeUnit.NANOSECONDS.toMillis(elapsedNanos)
                            + " ms;  ranTaskInThisThread=" + ranTaskInThisThread + ", task="
                            + stsConfigHolderRefresherTask);
            } else if (debugEnabled) {
               if (refresherTaskException != null) {
                  _logger.debug("STS config refresher task failed: " + refresherTaskException);
               } else {
                  _logger.debug("STS config refresher task completed");
               }
            }
         }
         // Fallback to the cached holder. The task stores a new holder before the certificate
         // check, so a failed check can still leave the new config here.
         return _stsConfigHolder.getSTSConfig();
      } while (true);
   }

   /**
    * Create STS objects pool used to obtain tokens.
    *
    * @param stsConfig
    * @throws Exception
    */
   private void createStsObjectPool(SecurityTokenServiceConfig stsConfig) throws Exception {
      final long beforeLockingNanos = System.nanoTime();

      synchronized (this) { // Guard creation of _stsFactory and _stsPool

         long elapsedLockingNanos = System.nanoTime() - beforeLockingNanos;
         if (elapsedLockingNanos > LOCK_ACQUISITION_THRESHOLD_NANOS) {
            _logger.warn("Acquisition of lock in createStsObjectPool() took too long: "
                         + TimeUnit.NANOSECONDS.toMillis(elapsedLockingNanos) + " ms");
         }

         // Another caller may already have built the pool; keep it rather than replacing it.
         if (_stsPool != null) {
            return;
         }

         _logger.debug("createStsObjectPool(): start");
         _stsFactory = new StsPoolableObjectFactory(stsConfig);
         final GenericObjectPool.Config poolConfig = new GenericObjectPool.Config();
         poolConfig.maxActive = MAX_STS_POOL_SIZE;
         poolConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
         // Returned instances are validated by the factory, and commons-pool destroys the ones
         // that fail.
         poolConfig.testOnReturn = true;
         _stsPool = new GenericObjectPool(_stsFactory, poolConfig);
         _logger.debug("createStsObjectPool(): end");
      }
   }

   @Override
   public SsoServerInfo getServerInfo() throws Exception {
      return _ssoLocator.getSsoServerInfo();
   }

   @Override
   public Map<SsoDomain, SsoServerInfo> getServerInfos() throws Exception {
      final SsoServerInfo ssoServerInfo = getServerInfo();
      // A single entry for the local domain. ImmutableMap.of rejects null values, so a null server
      // info throws here.
      return ImmutableMap.of(SsoDomain.getLocal(), ssoServerInfo);
   }

   @Override
   public X509Certificate[] getStsCertificates() {
      Pair<SecurityTokenService, SecurityTokenServiceConfig> stsPair = null;
      try {
         stsPair = getSts();
         // Only the config is used, but the borrow still builds the pool when needed. Errors are
         // logged and turn into a null result rather than an exception.
         return stsPair.second.getTrustedRootCertificates();
      } catch (Exception e) {
         _logger.error("Error when fetching sts root certificates ", e);
         return null;
      } finally {
         if (stsPair != null) {
            returnSts(stsPair.first);
         }
      }
   }

   @Override
   public X509Certificate[] getStsCertificates(SsoDomain ssoDomain) {
      // We just assume only local domain would be passed here.
      return getStsCertificates();
   }

   @Override
   public SamlToken acquireToken(String userName, String password, TokenSpec tokenSpec)
         throws SsoServiceException {
      SecurityTokenService sts = null;
      try {
         Pair<SecurityTokenService, SecurityTokenServiceConfig> stsPair = getSts();
         sts = stsPair.first;
         // sts is assigned before the call so finally returns it even if the call throws. If
         // getSts() fails, sts stays null and returnSts() does nothing.
         return SsoUtilInternal.acquireToken(stsPair.second, stsPair.first, userName, password,
               tokenSpec);
      } catch (Exception e) {
         throw new SsoServiceException(e);
      } finally {
         returnSts(sts);
      }
   }

   @Override
   public SamlToken acquireToken(SsoDomain ssoDomain,
         String userName, String pwd, TokenSpec tokenSpec) throws SsoServiceException {
      // We just assume only local domain would be passed here.
      return acquireToken(userName, pwd, tokenSpec);
   }

   @Override
   public GssNegotiationClient obtainGssNegotiationClient(TokenSpec tokenSpec)
         throws SsoServiceException {
      SecurityTokenService sts = null;
      try {
         Pair<SecurityTokenService, SecurityTokenServiceConfig> stsPair = getSts();
         sts = stsPair.first;
         return SsoUtilInternal.obtainGssNegotiationClient(stsPair.second, stsPair.first, tokenSpec);
      } catch (Exception e) {
         throw new SsoServiceException(e);
      } finally {
         returnSts(sts);
      }
   }

   @Override
   public GssNegotiationClient obtainGssNegotiationClient(SsoDomain ssoDomain, TokenSpec tokenSpec)
         throws SsoServiceException {
      return obtainGssNegotiationClient(tokenSpec);
   }

   @Override
   public SamlToken negotiateToken(GssNegotiationClient gssClient, String inputToken)
         throws SsoServiceException {
      try {
         return SsoUtilInternal.negotiateToken(gssClient, inputToken);
      } catch (Exception e) {
         throw new SsoServiceException(e);
      }
   }

   @Override
   public SamlToken acquireTokenByToken(SamlToken originToken, TokenSpec tokenSpec)
         throws SsoServiceException {
      SecurityTokenService sts = null;
      try {
         _logger.debug("Getting STS pair");
         Pair<SecurityTokenService, SecurityTokenServiceConfig> stsPair = getSts();
         _logger.debug("Got STS pair");
         sts = stsPair.first;
         return SsoUtilInternal.acquireTokenByToken(stsPair.second, stsPair.first, originToken,
               tokenSpec);
      } catch (Exception e) {
         throw new SsoServiceException(e);
      } finally {
         returnSts(sts);
      }
   }

   @Override
   public SamlToken acquireTokenByToken(SsoDomain ssoDomain,
                                        SamlToken originToken,
                                        TokenSpec tokenSpec) throws SsoServiceException {
      // We just assume only local domain would be passed here.
      return acquireTokenByToken(originToken, tokenSpec);
   }

   @Override
   public SamlToken buildToken(String tokenXml) throws SsoServiceException {
      try {
         // Needs only the config, so no STS instance is borrowed.
         return SsoUtilInternal.buildToken(getStsConfig(), tokenXml);
      } catch (Exception e) {
         throw new SsoServiceException(e);
      }
   }

   @Override
   public SamlToken buildToken(SsoDomain ssoDomain,
                               String tokenXml) throws SsoServiceException {
      // We just assume only local domain would be passed here.
      return buildToken(tokenXml);
   }

   @Override
   public SamlToken renewToken(SamlToken token, long renewDuration) throws SsoServiceException {
      SecurityTokenService sts = null;
      try {
         Pair<SecurityTokenService, SecurityTokenServiceConfig> stsPair = getSts();
         sts = stsPair.first;
         return SsoUtilInternal.renewToken(stsPair.second, stsPair.first, token, renewDuration);
      } catch (Exception e) {
         throw new SsoServiceException(e);
      } finally {
         returnSts(sts);
      }
   }

   @Override
   public SamlToken renewToken(SsoDomain ssoDomain,
         SamlToken token, long renewDuration) throws SsoServiceException {
      // We just assume only local domain would be passed here.
      return renewToken(token, renewDuration);
   }

   @Override
   public boolean validateToken(SamlToken token) throws SsoServiceException {
      SecurityTokenService sts = null;
      try {
         Pair<SecurityTokenService, SecurityTokenServiceConfig> stsPair = getSts();
         sts = stsPair.first;
         return SsoUtilInternal.validateToken(stsPair.second, stsPair.first, token);
      } catch (Exception e) {
         throw new SsoServiceException(e);
      } finally {
         returnSts(sts);
      }
   }

   @Override
   public boolean validateToken(SsoDomain ssoDomain,
                                SamlToken token) throws SsoServiceException {
      // We just assume only local domain would be passed here.
      return validateToken(token);
   }

   @Override
   public PrivateKey getHokPrivateKey() {
      if (!_useHokToken) {
         return null;
      }
      // returns private key from NGC solution user if it has both a key and a certificate
      if (_ngcSolutionUser != null && _ngcSolutionUser.getPrivateKey() != null
            && _ngcSolutionUser.getCertificate() != null) {
         return _ngcSolutionUser.getPrivateKey();
      }
      // if self-signed certificate is obtained, the generated
      // key pair is returned
      return _hokKeyPair.getPrivate();
   }

   @Override
   public X509Certificate getHokCertificate() {
      if (!_useHokToken) {
         return null;
      }
      //return certificate from NGC user if it has both a certificate and a key
      if (_ngcSolutionUser != null && _ngcSolutionUser.getCertificate() != null
            && _ngcSolutionUser.getPrivateKey() != null) {
         return _ngcSolutionUser.getCertificate();
      }
      // if self-signed certificate is obtained, the generated
      // certificate is returned
      return _hokCertificate;
   }

   @Override
   public boolean checkTokenLifetime(SamlToken token) throws InvalidTokenException {
      return SsoUtilInternal.checkTokenLifetime(token);
   }

   /**
    * checks certifcate validity before token acquiring.
    *
    * If we have an NGC certificate and key, the certificate is checked; otherwise the internal
    * self-signed certificate is checked.
    *
    * @throws CertificateNotYetValidException
    * @throws CertificateExpiredException
    */
   private void checkHokCertificateValidity() throws CertificateExpiredException, CertificateNotYetValidException {
      if (_useHokToken == false) {
         return;
      }
      X509Certificate certificate = null;
      try {
         //Check NGC user certificate first, when its key is used with it
         if (_ngcSolutionUser != null && _ngcSolutionUser.getPrivateKey() != null
               && (certificate=_ngcSolutionUser.getCertificate()) != null) {
            certificate.checkValidity();
            return;
         }
         //No NGC certificate, work with the internal self-signed certificate
         certificate = _hokCertificate;
         certificate.checkValidity();
      } catch (CertificateExpiredException e) {
         // Only expiry is logged; CertificateNotYetValidException propagates without a log entry.
         _logger.info("The client certificate has expired at " + certificate.getNotAfter());
         throw e;
      }
   }

   /* Every holder contains a config instance and the server info it was created for;
    * it performs as an immutable class. The user of config should hold a local
    * reference of config object only when using it.
    */
   private static class STSConfigHolder {

      private final SecurityTokenServiceConfig _config;
      private final SsoServerInfo _info;

      /**
       * Both fields are final and never change after construction, so a holder can be shared
       * across threads without locking.
       */
      public STSConfigHolder(SecurityTokenServiceConfig config, SsoServerInfo info) {
         _config = config;
         _info = info;
      }

      /**
       * Returns the STS config
       * @return the STS config
       */
      public SecurityTokenServiceConfig getSTSConfig() {
         return _config;
      }

      /**
       * Returns the serverInfo
       * @return the serverInfo
       */
      public SsoServerInfo getServerInfo() {
         return _info;
      }
   }

   /**
    * Number of STS config refresher tasks currently running.
    */
   private static AtomicInteger _numberOfRunningTasks = new AtomicInteger(0);

   /**
    * Task used for getting the STS config. Its instances must be used only once. It
    * does not update {@link #_stsConfigHolderRefresherTaskRef}; the code that submits
    * this task is responsible for updating {@link #_stsConfigHolderRefresherTaskRef}.
    */
   private class STSConfigRefresherTask implements Callable<STSConfigHolder> {
      @Override
      public STSConfigHolder call() throws Exception {
         // The counter is static, so tasks from every SsoServiceImpl instance are counted
         // together. A count above 1 can come from another instance.
         final int numberOfRunningTasks = _numberOfRunningTasks.incrementAndGet();
         if (numberOfRunningTasks > 1) {
            _logger.warn("Multiple STSConfigRefresherTask are running: " +
                         numberOfRunningTasks + "\n" +
                         ExceptionUtil.getCurrentStackTrace());
         }
         try {
            _logger.debug("Running an STSConfigRefresherTask");
            SsoServerInfo serverInfo = _ssoLocator.getSsoServerInfo();
            _logger.debug("Fetched the ssoInfo");
            if (serverInfo == null) {
               throw new NullPointerException("SsoServerInfo should be non-null.");
            }
            // Read the volatile holder once, so the comparison and the returned value refer to the
            // same instance.
            STSConfigHolder cfgHolder = _stsConfigHolder;
            // creates a new STSConfig holder if one doesn't exist or the server info has changed
            if (cfgHolder == null || !serverInfo.equals(cfgHolder.getServerInfo())) {
               _logger.debug("Creating a new STSConfigHolder");
               SecurityTokenServiceConfig.HolderOfKeyConfig holderOfKeyConfig = null;
               if (_useHokToken) {
                  holderOfKeyConfig =
                         new SecurityTokenServiceConfig.HolderOfKeyConfig(getHokPrivateKey(),
                                                                          getHokCertificate(),
                                                                          null);
               }
               // shutdown the executor thread configured for STS
               shutdown();
               SecurityTokenServiceConfig stsConfig;
               // Both providers are set only by the public non-deprecated constructor. The
               // deprecated one passes no SSO config provider, so it always takes the
               // three-argument path.
               if (_ssoConfigProvider != null && _httpConfigProvider != null) {
                  stsConfig =
                        SsoUtilInternal.createStsConfiguration(serverInfo,
                                                               holderOfKeyConfig,
                                                               _ksService,
                                                               _ssoConfigProvider,
                                                               _httpConfigProvider);
               } else {
                  stsConfig = SsoUtilInternal.createStsConfiguration(serverInfo,
                                                                     holderOfKeyConfig,
                                                                     _ksService);
               }
               cfgHolder = new STSConfigHolder(stsConfig, serverInfo);
               _stsConfigHolder = cfgHolder;
               _logger.debug("Created the STSConfigHolder");
            }
            // Checked on every refresh, including when the cached holder is reused. An expired or
            // not-yet-valid certificate fails the task.
            checkHokCertificateValidity();
            _logger.debug("Checked the HoK ceritifcate validity");
            return cfgHolder;
         } catch (Exception e) {
            // Unwraps these two exception types so callers see the underlying cause. This applies
            // only when the cause is an Exception, not an Error or null.
            if (e instanceof InternalException || e instanceof SslException)  {
               if (e.getCause() instanceof Exception) {
                  throw (Exception) e.getCause();
               }
            }
            throw e;
         } finally {
            // In finally so the count drops even when the task throws.
            _numberOfRunningTasks.decrementAndGet();
         }
      }
   }

   /**
    * The volatile holder is read once, so the null checks and the executor shutdown see the same
    * holder.
    */
   public void shutdown() {
      final STSConfigHolder stsConfigHolder = _stsConfigHolder;
      if (stsConfigHolder != null) {
         final SecurityTokenServiceConfig secStsConfig = stsConfigHolder.getSTSConfig();
         if (secStsConfig != null) {
            final ExecutorService executorService = secStsConfig.getExecutorService();
            if (executorService != null) {
               executorService.shutdown();
            }
         }
      }
   }
}
