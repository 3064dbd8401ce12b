package com.vmware.vise.vim.security.sso;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.commons.vmomi.HttpConfigurationProvider;
import com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPool;
import com.vmware.vise.vim.internal.Config;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vise.vim.security.sso.impl.NgcSolutionUser;
import com.vmware.vise.vim.security.sso.impl.SsoAdminServiceImpl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.Validate;

/**
 * Provides common utility methods for the usage of the SSO API.
 */
public final class SsoUtil {
   private static final Pattern NETBIOS_PATTERN = Pattern.compile("(.*)\\\\(.+)");
   private static final Pattern UPN_PATTERN = Pattern.compile("(.+)@(.*)");

   /**
    * Stays null until the first getLegacyHttpConfigPool call. The test setter can replace it or
    * clear it back to null.
    */
   private static final AtomicReference<SharedHttpConfigPool> _legacyHttpConfigPoolRef =
      new AtomicReference<>();

   @VisibleForTesting
   static void setHttpConfigPool(@Nullable SharedHttpConfigPool httpConfigPool) {
      _legacyHttpConfigPoolRef.set(httpConfigPool);
   }

   /**
    * Returns a shared HTTP config pool to be used with legacy API.
    *
    * This method can be called multiple times but connection pool is produced at
    * most once per UI instance.
    *
    * @return HTTP config pool
    *
    * @see #getAdminService(SsoServerInfo, SsoService, SamlToken, HttpConfigurationProvider)
    * @see #getAdminService(SsoServerInfo, SsoService, SsoSolutionUser, HttpConfigurationProvider)
    */
   @Nonnull
   public static SharedHttpConfigPool getLegacyHttpConfigPool() {
      // Lock-free lazy init. Concurrent callers may each build a pool, but only the first
      // compareAndSet stores one. A loser retries the loop and returns the stored pool, so every
      // caller sees the same instance.
      while (true) {
         SharedHttpConfigPool pool = _legacyHttpConfigPoolRef.get();
         if (pool != null) {
            return pool;
         }

         pool = SharedHttpConfigPool.builder()
            .maxConnections(Config.VMOMI_HTTP_CONNECTION_POOL_SIZE_SSO)
            .timeoutInMillis(Config.VMOMI_HTTP_SOCKET_TIMEOUT_SSO)
            .connectionTimeoutInMillis(Config.VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_SSO)
            .build();

         if (_legacyHttpConfigPoolRef.compareAndSet(null, pool)) {
            return pool;
         }
      }
   }

   /**
    * Utility function to create token specs with all parameters to reduce
    * repetitive code.
    *
    * @param lifetimeMs The desired lifetime in milliseconds
    * @param delegationSpec The delegation spec (or null if none is needed)
    * @param renewable Whether the token should be renewable
    * @return the build token spec
    */
   public static TokenSpec buildTokenSpec(long lifetimeMs,
      TokenSpec.DelegationSpec delegationSpec, boolean renewable) {
      TokenSpec.Builder builder = new TokenSpec.Builder(lifetimeMs);
      // Without a delegation spec the builder keeps its own default.
      if (delegationSpec != null) {
         builder = builder.delegationSpec(delegationSpec);
      }
      return builder.renewable(renewable).createTokenSpec();
   }

   /**
    * @return the logged in user (can be empty)
    */
   public static String getUser() {
      return getUser(AuthSessionUtil.getSsoToken(SsoDomain.getLocal()));
   }

   /**
    * The subject is formatted like group names, for example "vsphere.local\\admin", or just the
    * name when the domain is null or empty.
    */
   public static String getUser(SamlToken samlToken) {
      return toString(samlToken.getSubject());
   }

   /**
    * Returning the logged in groups in local SSO domain.
    *
    * @return the logged in groups (can be empty, for solution users)
    * @deprecated Use {@link #getGroups(SsoDomain)} instead
    */
   @Deprecated
   public static Set<String> getGroups() {
      return getGroups(SsoDomain.getLocal());
   }

   /**
    * Returning the logged in groups in a given SSO domain.
    *
    * @return the logged in groups (can be empty, for solution users)
    */
   public static Set<String> getGroups(@Nonnull SsoDomain domain) {
      Validate.notNull(domain);
      return getGroups(AuthSessionUtil.getSsoToken(domain));
   }

   public static Set<String> getGroups(SamlToken samlToken) {
      Set<String> groups = new HashSet<String>();
      for (PrincipalId principal : samlToken.getGroupList()) {
         groups.add(toString(principal));
      }
      return groups;
   }

   /**
    * Joins with a single backslash, which matches the NETBIOS_PATTERN form parsed by getUserName
    * and getDomainName.
    */
   private static String toString(PrincipalId principal) {
      return StringUtil.isNullOrEmpty(principal.getDomain()) ? principal
         .getName() : (principal.getDomain() + "\\" + principal.getName());
   }

   /**
    * Given a user principal returns the user name. For example, for the principal
    * value "vpxuser@vsphere.local" returns "vpxuser".
    */
   public static String getUserName(String principal) {
      Matcher m = UPN_PATTERN.matcher(principal);
      if (m.matches()) {
         return m.group(1);
      }

      m = NETBIOS_PATTERN.matcher(principal);
      if (m.matches()) {
         return m.group(2);
      }

      return principal;
   }

   /**
    * Given a user principal returns the domain name for which this user is
    * defined. For example, for the principal value "vpxuser@vsphere.local"
    * returns "vsphere.local".
    */
   public static String getDomainName(String principal) {
      // Any principal containing '@' after at least one character is treated as UPN, even if it
      // also contains a backslash.
      Matcher m = UPN_PATTERN.matcher(principal);
      if (m.matches()) {
         return m.group(2);
      }

      // if it is not present in UPN format, check for cases like:
      // 'VSPHERE.LOCAL\vpxuser' OR 'Local System'
      m = NETBIOS_PATTERN.matcher(principal);
      if (m.matches()) {
         return m.group(1);
      }

      // cannot determine domain
      return "";
   }

   /**
    * Acquire a delegated token in the local SSO domain
    *
    * @param ssoService
    * @param samlToken
    * @param delegatee
    * @param isRenewable
    * @return
    * @throws SsoServiceException
    * @deprecated Use {@link #getDelegatedToken(SsoService, SsoDomain, SamlToken, String, boolean)} instead
    */
   @Deprecated
   public static SamlToken getDelegatedToken(SsoService ssoService, SamlToken samlToken,
      String delegatee, boolean isRenewable) throws SsoServiceException {

       return getDelegatedToken(ssoService, SsoDomain.getLocal(), samlToken, delegatee, isRenewable);
   }

   /**
    * Acquire a delegated token.
    *
    * @param ssoService
    * @param domain
    * @param samlToken
    * @param delegatee
    * @param isRenewable
    * @return
    * @throws SsoServiceException
    */
   public static SamlToken getDelegatedToken(SsoService ssoService,
      SsoDomain domain, SamlToken samlToken, String delegatee, boolean isRenewable)
      throws SsoServiceException {
      // The new token asks for one second less than the source token's validity span. For example,
      // a start of 10:00:00 and an expiry of 18:00:00 give 28,800,000 − 1000 = 28,799,000 ms. The
      // span is the original length, not the time remaining.
      long tokenLifetimeMs = samlToken.getExpirationTime().getTime() - samlToken.getStartTime().getTime();
      TokenSpec.Builder tokenSpecBuilder =
         new TokenSpec.Builder(tokenLifetimeMs - 1000L);
      tokenSpecBuilder.delegationSpec(new TokenSpec.DelegationSpec(false, delegatee));
      tokenSpecBuilder.renewable(isRenewable);
      return ssoService.acquireTokenByToken(domain, samlToken,
         tokenSpecBuilder.createTokenSpec());
   }

   /**
    * Constructs an instance of {@code SsoAdminService} with a default
    * admin service endpoint information
    *
    * @param ssoService
    * @return instance of {@code SsoAdminService}
    * @throws SsoServiceException
    * @deprecated Use {@link #getAdminService(SsoService, HttpConfigurationProvider)} instead
    */
   @Deprecated
   public static SsoAdminService getAdminService(SsoService ssoService)
      throws SsoServiceException {
      return getAdminService(ssoService, getLegacyHttpConfigPool());
   }

   /**
    * Constructs an instance of {@code SsoAdminService} with a default
    * admin service endpoint information and HTTP configuration provider.
    *
    * @param ssoService
    * @param httpConfigProvider
    * @return instance of {@code SsoAdminService}
    * @throws SsoServiceException
    */
   public static SsoAdminService getAdminService(SsoService ssoService,
      @Nonnull HttpConfigurationProvider httpConfigProvider)
      throws SsoServiceException {
      try {
         // Uses the local-domain server info and a null token. Any failure, including from
         // getServerInfo, is wrapped in SsoServiceException.
         return getAdminService(ssoService.getServerInfo(), ssoService,
            (SamlToken) null, httpConfigProvider);
      } catch (Exception e) {
         throw new SsoServiceException(e);
      }
   }

   /**
    * @deprecated Use {@link #getAdminService(SsoServerInfo, SsoService, SamlToken, HttpConfigurationProvider, boolean)} instead
    */
   @Deprecated
   public static SsoAdminService getAdminService(SsoServerInfo ssoServerInfo,
      SsoService ssoService, SamlToken samlToken) throws SsoServiceException {
      return getAdminService(ssoServerInfo, ssoService, samlToken, true);
   }

   /**
    * @deprecated Use {@link #getAdminService(SsoServerInfo, SsoService, SamlToken, HttpConfigurationProvider, boolean)} instead
    */
   @Deprecated
   public static SsoAdminService getAdminService(SsoServerInfo ssoServerInfo,
      SsoService ssoService, SamlToken samlToken, boolean initEndpointReferences)
      throws SsoServiceException {
      return getAdminService(ssoServerInfo, ssoService, samlToken, getLegacyHttpConfigPool(),
         initEndpointReferences);
   }

   /**
    * @deprecated Use {@link #getAdminService(SsoServerInfo, SsoService, SamlToken, HttpConfigurationProvider, boolean)} instead
    */
   @Deprecated
   public static SsoAdminService getAdminService(SsoServerInfo ssoServerInfo,
      SsoService ssoService, SamlToken samlToken,
      @Nonnull HttpConfigurationProvider httpConfigProvider) throws SsoServiceException {
      return getAdminService(ssoServerInfo, ssoService, samlToken, httpConfigProvider, true);
   }

   /**
    * Constructs an instance of {@code SsoAdminService}
    *
    * @param ssoServerInfo to prepare admin service endpoint
    * @param initEndpointReferences
    *           If true, admin service will fetch the various VMODL references
    *           and keep them cached. Else, callers of the various admin
    *           methods will need to provide the proper VMODL references before
    *           invoking the corresponding admin methods.
    * @deprecated
    */
   @Deprecated
   public static SsoAdminService getAdminService(SsoServerInfo ssoServerInfo,
      SsoService ssoService, SamlToken samlToken,
      @Nonnull HttpConfigurationProvider httpConfigProvider,
      boolean initEndpointReferences)
      throws SsoServiceException {
      try {
         // Wraps every exception, including runtime ones, so callers only ever need to handle
         // SsoServiceException.
         return new SsoAdminServiceImpl(ssoServerInfo, ssoService,
            samlToken, httpConfigProvider, initEndpointReferences);
      } catch (Exception e) {
         throw new SsoServiceException(e);
      }
   }

   /**
    * @deprecated Use {@link #getAdminService(SsoServerInfo, SsoService, SsoSolutionUser, HttpConfigurationProvider)} instead
    */
   @Deprecated
   public static SsoAdminService getAdminService(SsoServerInfo ssoServerInfo,
      SsoService ssoService, SsoSolutionUser solutionUser) throws SsoServiceException {
      return getAdminService(ssoServerInfo, ssoService, solutionUser, getLegacyHttpConfigPool());
   }

   /**
    * @deprecated
    */
   @Deprecated
   public static SsoAdminService getAdminService(SsoServerInfo ssoServerInfo,
      SsoService ssoService, SsoSolutionUser solutionUser,
      @Nonnull HttpConfigurationProvider httpConfigProvider) throws SsoServiceException {
      try {
         return new SsoAdminServiceImpl(ssoServerInfo, ssoService,
            solutionUser, httpConfigProvider);
      } catch (Exception e) {
         throw new SsoServiceException("SSO admin service failure", e);
      }
   }

   /**
    * Get the solution user representing the current UI solution user.
    *
    * @return current solution user instance
    */
   public static SsoSolutionUser getSolutionUser() {
      return NgcSolutionUser.instance();
   }

   /**
    * Returns the SSO server info for the given SSO domain. This method fails fast
    * when given domain is not found.
    *
    * @param serverInfos map of domain name -> domain server info
    * @param domain domain to get server info for
    * @return SSO server info for the given domain
    * @throws IllegalStateException when given domain is not found
    */
   public static SsoServerInfo getSsoServerInfo(Map<SsoDomain, SsoServerInfo> serverInfos,
         SsoDomain domain) {
      // A missing key and a key mapped to null both fail here, so the result is never null.
      SsoServerInfo ssoServerInfo = serverInfos.get(domain);
      if (ssoServerInfo == null) {
         throw new IllegalStateException(
               "Couldn't find SSO server info for domain " + domain);
      }
      return ssoServerInfo;
   }
}
