package com.vmware.vise.vim.security.sso.impl;

import com.google.common.collect.ImmutableMap;
import com.vmware.sso.env.SsoConfig;
import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.Optional;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.internal.Config;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.lookup.LookupUtil;
import com.vmware.vise.vim.security.sso.SsoConstants;
import com.vmware.vise.vim.security.sso.SsoLocator;
import com.vmware.vise.vim.security.sso.SsoServerInfo;
import com.vmware.vise.vim.vmafd.VmAfDataProvider;
import com.vmware.vise.vim.vmafd.impl.VmAfClientBasedVmAfDataProvider;

import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of SsoLocator based on the SSO registrations in the Lookup Service.
 */
public class SsoLsLocatorImpl implements SsoLocator {

   private final LookupService _lsService;
   private final KeystoreService _ksService;
   private final Class<?> _vmodlVersion;
   @Nonnull
   private final VmAfDataProvider _vmAfDataProvider;

   private static final Log _logger = LogFactory.getLog(SsoLsLocatorImpl.class);

   // Waiting longer than this for the lock is logged as a warning.
   private static final long LOCK_ACQUISITION_THRESHOLD_NANOS =
																									TimeUnit.SECONDS.toNanos(1);

   /**
    * Cached SsoServerInfo data.
    *
    * Volatile so that a newly built cache is safely published to other threads.
    */
   private volatile CachedData _cachedData;

   /**
    * constructor
    *
    * @param lsService
    *
    * @param ksService
    */
   public SsoLsLocatorImpl(LookupService lsService, KeystoreService ksService){
      // Delegates with no vmodl version and the default data provider.
      this(lsService, ksService, null);
   }

   public SsoLsLocatorImpl(LookupService lsService, KeystoreService ksService, Class<?> vmodlVersion){
      // Delegates with the default data provider.
      this(lsService, ksService, vmodlVersion, null);
   }

   /**
    * constructor
    *
    * @param lsService
    *
    * @param ksService
    *
    * @param vmodlVersion vmodlVersion which will be propagated to vim lib
    *
    * @param vmAfDataProvider custom VmAfDataProvider if needed, 'null' means
    *    a default one will be used
    */
	public SsoLsLocatorImpl(LookupService lsService, KeystoreService ksService,
							Class<?> vmodlVersion, @Nullable VmAfDataProvider vmAfDataProvider){
      _lsService = lsService;
      _ksService = ksService;
      _vmodlVersion = vmodlVersion;
      // A null provider is replaced by the default one, so the field is never null.
      if (vmAfDataProvider == null) {
         vmAfDataProvider = new VmAfClientBasedVmAfDataProvider();
      }
      _vmAfDataProvider = vmAfDataProvider;
   }

   @Override
   @Nonnull
   public SsoServerInfo getSsoServerInfo() throws Exception {
      // Never null here, because getSsoServerInfos throws when the local entry is missing.
      return getSsoServerInfos().get(SsoDomain.getLocal());
   }

   @Override
   @Nonnull
   public Map<SsoDomain, SsoServerInfo> getSsoServerInfos() throws Exception {

      final long start = System.currentTimeMillis();

      final String lsServiceUrl = _lsService.getServiceUrl();
      // The domain controller is part of the cache key, so a change of controller forces a fresh
      // lookup even before the cache expires.
      final String domainController = _vmAfDataProvider.getDomainController("localhost", SsoDomain.getLocal());

      // Fast path without the lock: a valid snapshot from the volatile field is used as is.
      CachedData cachedData = this.getValidCachedData(lsServiceUrl, domainController);
      if (cachedData  == null) {
         // Time spent waiting for the monitor is measured; a wait above one second is logged as a
         // warning.
         final long waitingStartTime = System.nanoTime();
         synchronized (this) {
            final long elapsedTime = System.nanoTime() - waitingStartTime;
            if(elapsedTime > LOCK_ACQUISITION_THRESHOLD_NANOS) {
               _logger.warn("getSsoServerInfo(): " + "Lock acquisition took too long: "
                  + TimeUnit.NANOSECONDS.toMillis(elapsedTime) + " ms");
            }
            // Check again: another thread may have built the cache meanwhile.
            cachedData = this.getValidCachedData(lsServiceUrl, domainController);
            if (cachedData  == null) {
               _logger.info("Fetching SSO endpoints from LS");
               final ServiceRegistration.Info[] serviceInfos = LookupUtil.find(
                  _lsService, LookupUtil.SSO);
               _logger.debug("Done with the lsService invocation");
               final Map<SsoDomain, SsoServerInfo> collectedSsoServerInfos =
                  buildSsoServerInfoFromServiceInfos(serviceInfos);
               // Only the local SSO domain is cached and returned.
               final SsoDomain localSsoDomain = SsoDomain.getLocal();
               final Map<SsoDomain, SsoServerInfo> localSsoInfo = new HashMap<>();
               // If the lookup yields no entry for the local domain, a null value is cached here.
               // Every call then throws below until the cache expires or the URL or controller
               // changes.
               localSsoInfo.put(localSsoDomain, collectedSsoServerInfos.get(localSsoDomain));
               cachedData = new CachedData(lsServiceUrl, domainController, localSsoInfo);
               // Published only after it is fully built, so lock-free readers never see a partial
               // cache.
               _cachedData = cachedData;
            }
         }
      }

      final long finish = System.currentTimeMillis();

      final Map<SsoDomain, SsoServerInfo> result = cachedData.getSsoServerInfos();
      final long elapsedTime = finish - start;
      StringBuilder sb = new StringBuilder()
         .append("Retrieved locations of services from LS at ")
         .append(_lsService.getServiceUrl())
         .append(" in ")
         .append(elapsedTime)
         .append(" milliseconds:\n");
      // the extended representation is logged only at debug level
      if (_logger.isDebugEnabled()) {
         appendExtendedSsoServerInfos(sb, result);
      } else {
         sb.append(result.toString());
      }
      // Calls slower than ten seconds are logged as warnings with the current stack trace.
      if(elapsedTime > 10000L) {
         sb.append('\n').append(ExceptionUtil.getCurrentStackTrace());
         _logger.warn(sb.toString());
      } else {
         _logger.info(sb.toString());
      }
      // The result is logged before this check, so a missing local domain still shows in the log
      // before the exception.
      if (result.get(SsoDomain.getLocal()) == null) {
         final String errMessage = "Couldn't find SSO servers for the local domain";
         _logger.error(errMessage);
         throw new IllegalStateException(errMessage);
      }

      return result;
   }

   /**
    * Appends the extended string representation of the given ssoServerInfos to sb.
    * @param sb the StringBuilder to append to
    * @param ssoServerInfos required to be non-null param
    */
   private static void appendExtendedSsoServerInfos(StringBuilder sb, final Map<SsoDomain, SsoServerInfo> ssoServerInfos) {
      // The output has the form {domain=extended, domain=extended}, with a comma only between
      // entries.
      sb.append('{');
      boolean isFirst = true;
      for (final Map.Entry<SsoDomain, SsoServerInfo> entry : ssoServerInfos.entrySet()) {
         if (!isFirst) {
            sb.append(", ");
         }
         isFirst = false;
         sb.append(entry.getKey()).append('=');
         // A null info (no registration for the domain) is written as null.
         sb.append(entry.getValue() != null ? entry.getValue().toExtendedString() : null);
      }
      sb.append('}');
   }


   /**
    * Returns map {@link SsoDomain} -> {@link SsoServerInfo}
    *
    * @param serviceInfos
    * @return
    * @throws Exception
    */
   private Map<SsoDomain, SsoServerInfo> buildSsoServerInfoFromServiceInfos(
      ServiceRegistration.Info[] serviceInfos) throws Exception {
      // The key store is fetched once per rebuild, not once per registration.
      KeyStore keyStore = _ksService.getKeyStore();

      final Map<SsoDomain, SsoServerInfo.Builder> builders = new HashMap<>();
      for (ServiceRegistration.Info serviceInfo : serviceInfos) {
         final SsoDomain ssoDomain;
         // A registration without a domainId is assigned to the local SSO domain. A warning is
         // logged only when multi-domain functionality is enabled.
         final Optional<SsoDomain> optDomain = LookupUtil.getSsoDomain(serviceInfo);
         if (optDomain.isPresent()) {
            ssoDomain = optDomain.get();
         } else { // No 'domainId': fall back to the local SSO domain.
            final ServiceRegistration.ServiceType serviceType = serviceInfo.getServiceType();
            if(SsoConfig.isMultiDomainFunctionalityEnabled()) {
               // Multi-domain only: complain in the log.
               _logger.warn("Service " + serviceInfo.getServiceId() + " with type " + serviceType.getProduct()
                  + "/" + serviceType.getType() + " doesn't have domainId. Assuming it's the local SSO domain.");
            }
            ssoDomain = SsoDomain.getLocal();
         }

         final ServiceRegistration.Endpoint[] endpoints = serviceInfo.getServiceEndpoints();

         // Skip entries which don't have any endpoints.
         if (endpoints == null || endpoints.length == 0){
            // Only this entry is skipped, so no builder is created for a domain whose
            // registrations all lack endpoints.
            continue; // Skip. Don't break.
         }

         final Set<String> capabilities = LookupUtil.parseCapabilities(
            LookupUtil.getServiceAttribute(serviceInfo,
                  SsoConstants.SSO_SERVICE_ATTR__CAPABILITIES));

         // There is one builder per domain, so endpoints from several registrations of the same
         // domain accumulate in it.
         SsoServerInfo.Builder builder = builders.get(ssoDomain);

         if(builder == null) {
            builder = new SsoServerInfo.Builder();
            builders.put(ssoDomain, builder); // Update as potentially new one.
         }

         // Fill by constant  values
         builder.ssoDomain = ssoDomain;
         // Every domain shares the key store read once at the start of this rebuild.
         builder.keyStore = keyStore;

         builder.addEndpoints(endpoints, capabilities);
         builder.vmodlVersion = _vmodlVersion;
      }

      final Map<SsoDomain, SsoServerInfo> ret = new HashMap<>();
      for (final Map.Entry<SsoDomain, SsoServerInfo.Builder> entry : builders.entrySet()) {
         ret.put(entry.getKey(), entry.getValue().getInstance());
      }

      // With no usable registrations the result is an empty map. Otherwise it is an immutable
      // copy.
      return  ret.isEmpty() ? Collections.<SsoDomain, SsoServerInfo>emptyMap() : ImmutableMap.copyOf(ret);
   }

   /**
    * @return not 'null' return value if cached data exists and meets all the requirements (e.g. not expired).
    *    Otherwise return 'null'.
    */
   private @CheckForNull CachedData getValidCachedData(
      final String actualLsServiceUrl,
      final String actualDomainController) {

      // The volatile field is read once, so every check below works on the same snapshot.
      final CachedData cachedData = _cachedData;
      if (cachedData == null) {
         return null;
      }
      // 1. Check whether the cached data has expired.
      final long age = System.nanoTime() - cachedData.getCreatedOnNanos();
      if(age >= Config.SSO_CACHE_REFRESH_INTERVAL_IN_NANOS) {
         return null;
      }
      // 2. Check whether LS URL is same as cached one.
      if(!Objects.equals(actualLsServiceUrl, cachedData.getLsServiceUrl())) {
         return null;
      }
      // 3. Check whether the domain controller is same as cached one.
      if(!Objects.equals(actualDomainController, cachedData.getDomainController())) {
         return null;
      }
      return cachedData;
   }

   /**
    * For sake of readability it is decided to make this class {@link Immutable}.
    * Serve more readable code and isolate and keep focused
    * the cache content and corresponding logic inside its own scope.
    * <p>
    * The internal collection is not supposed to be modified once passed to this class.
    */
   @Immutable
   private class CachedData {

      /**
       * LS service url
       */
      private final String _lsServiceUrl;

      /**
       * Domain controller
       */
      private final String _domainController;

      /**
       * SSO server info
       */
      private final Map<SsoDomain, SsoServerInfo> _ssoServerInfos;

      /**
       * System.nanoTime() value
       */
      private final long _createdOnNanos;

      /**
       * CachedData constructor.
       * @param lsServiceUrl
       * @param domainController
       * @param ssoServerInfos constructor assume the input value is not modifiable afterwards
       */
      public CachedData(
         String lsServiceUrl,
         String domainController,
         Map<SsoDomain, SsoServerInfo> ssoServerInfos) {
         super();
         this._lsServiceUrl = lsServiceUrl;
         this._domainController = domainController;
         this._ssoServerInfos = ssoServerInfos;
         // Stamped at construction, which happens after the lookup finishes, so the refresh
         // interval counts from the end of the fetch.
         this._createdOnNanos = System.nanoTime();
      }

      /**
       * A getter for a field which is not anymore mutated by setting a new instance it is safe to return as is.
       *
       * @return Returns the LS service url
       */
      public String getLsServiceUrl() {
         return _lsServiceUrl;
      }

      /**
       * A getter for a field which is not anymore mutated by setting a new instance it is safe to return as is.
       *
       * @return Returns a domain controller
       */
      public String getDomainController() {
         return _domainController;
      }

      /**
       * A getter for a field which is not anymore mutated by setting a new instance it is safe to return as is.
       *
       * @return the cached SSO server infos
       */
      public Map<SsoDomain, SsoServerInfo> getSsoServerInfos() {
         return _ssoServerInfos;
      }

      /**
       * A getter for a field which is not anymore mutated by setting a new instance it is safe to return as is.
       *
       * @return the System.nanoTime() value at creation
       */
      public long getCreatedOnNanos() {
         return _createdOnNanos;
      }


   }
}
