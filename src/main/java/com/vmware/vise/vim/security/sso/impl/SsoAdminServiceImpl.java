package com.vmware.vise.vim.security.sso.impl;

import com.vmware.vim.binding.sso.SessionManager;
import com.vmware.vim.binding.sso.admin.ComputerManagementService;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.IdentitySourceManagementService;
import com.vmware.vim.binding.sso.admin.LockoutPolicyService;
import com.vmware.vim.binding.sso.admin.PasswordPolicyService;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService;
import com.vmware.vim.binding.sso.admin.PrincipalManagementService;
import com.vmware.vim.binding.sso.admin.RoleManagementService;
import com.vmware.vim.binding.sso.admin.SystemManagementService;
import com.vmware.vim.binding.sso.fault.NotAuthenticated;
import com.vmware.vim.binding.sso.fault.ServiceFault;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.concurrent.client.ClientAuthenticator;
import com.vmware.vise.util.concurrent.client.ClientMonitor;
import com.vmware.vise.util.concurrent.client.ClientMonitorImpl;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.commons.vmomi.HttpConfigurationProvider;
import com.vmware.vise.vim.commons.vmomi.VmomiClientHelper;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoServerInfo;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.SsoSolutionUser;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;

import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SsoAdminServiceImpl
   implements SsoAdminService {
   private final static Log _logger   = LogFactory
                                         .getLog(SsoAdminServiceImpl.class);
   
   private static final ClientAuthenticator<Client> NON_AUTHENTICATING_AUTHENTICATOR =
         new NonAuthenticatingAuthenticator();
         
   private final ClientMonitor<Client> _clientMonitor;
   
   @Nonnull
   private final HttpConfigurationProvider _httpConfigProvider;
   
   /**
    * Constructs an SsoAdminClient using the given authentication token
    * @param ssoInfo information for the SSO server
    * @param ssoService - SsoService that is used to get the <code>SsoAdminClient</code>
    * @param token SAML token to be used for authentication
    * @throws Exception
    * @deprecated
    * @see #SsoAdminServiceImpl(SsoServerInfo, SsoService, SamlToken, HttpConfigurationProvider)
    */
   @Deprecated
   public SsoAdminServiceImpl(final SsoServerInfo ssoInfo,
         final SsoService ssoService, final SamlToken token) throws Exception {
      // Falls back to the legacy shared HTTP configuration pool, and retry stays enabled through
      // the chained constructors.
      this(ssoInfo, ssoService, token, SsoUtil.getLegacyHttpConfigPool());
   }

   /**
    * Constructs an SsoAdminClient using the given authentication token and
    * HTTP configuration provider.
    * 
    * <p><p><b>NOTE:</b> Retry is enabled by default. If you don't want retry,
    * use {@link #SsoAdminServiceImpl(SsoServerInfo, SsoService, SamlToken, HttpConfigurationProvider, boolean)}
    * instead.
    * 
    * @param ssoInfo information for the SSO server
    * @param ssoService - SsoService that is used to get the <code>SsoAdminClient</code>
    * @param token SAML token to be used for authentication
    * @param httpConfigProvider {@link HttpConfigurationProvider} instance
    * @throws Exception
    */
   public SsoAdminServiceImpl(final SsoServerInfo ssoInfo,
         final SsoService ssoService, final SamlToken token,
         @Nonnull final HttpConfigurationProvider httpConfigProvider)
         throws Exception {
      this(ssoInfo, ssoService, token, httpConfigProvider, true);
   }

   /**
    * Constructs an SsoAdminClient using the given authentication token and
    * HTTP configuration provider.
    * 
    * @param ssoInfo see
    *        {@link #SsoAdminServiceImpl(SsoServerInfo, SsoService, SamlToken, HttpConfigurationProvider)}
    * @param ssoService see
    *        {@link #SsoAdminServiceImpl(SsoServerInfo, SsoService, SamlToken, HttpConfigurationProvider)}
    * @param token see
    *        {@link #SsoAdminServiceImpl(SsoServerInfo, SsoService, SamlToken, HttpConfigurationProvider)}
    * @param httpConfigProvider see
    *        {@link #SsoAdminServiceImpl(SsoServerInfo, SsoService, SamlToken, HttpConfigurationProvider)}
    * @param allowRetry true if this SsoAdminClient instance allows request retry,
    *                   false otherwise
    * @throws Exception
    */
   public SsoAdminServiceImpl(final SsoServerInfo ssoInfo,
         final SsoService ssoService, final SamlToken token,
         @Nonnull final HttpConfigurationProvider httpConfigProvider,
         boolean allowRetry) throws Exception {
      // Checked before the session lookup and authenticator creation, so a null provider fails
      // fast with this message.
      Validate.notNull(httpConfigProvider, "httpConfigProvider is null");
      // The session is captured on the constructing thread. TokenClientAuthenticator falls back to
      // it on renewal when the parameterless AuthSessionUtil.getSsoToken() finds no token.
      final HttpSession userSession = SessionUtil.getHttpSession();
      ClientAuthenticator<Client> authenticator =
      getAuthenticator(ssoInfo, ssoService, token, userSession);	
      
      // This must be assigned before getClientMonitor runs, because getClientMonitor reads
      // _httpConfigProvider to build the client. Swapping these two lines would pass null for the
      // provider.
      _httpConfigProvider = httpConfigProvider;
      // Builds the client and, for a real authenticator, logs in right away. A failed first login
      // makes this constructor throw.
      _clientMonitor = getClientMonitor(ssoInfo, authenticator, allowRetry);
   }

   /**
    * Constructs an SsoAdminClient using the given admin user
    * @param ssoInfo information for the SSO server
    * @param ssoService - SsoService that is used to get the <code>SsoAdminClient</code>
    * @param user se
    * @throws Exception
    * @deprecated
    * @see #SsoAdminServiceImpl(SsoServerInfo, SsoService, SsoSolutionUser, HttpConfigurationProvider)
    */
   @Deprecated
   public SsoAdminServiceImpl(final SsoServerInfo ssoInfo,
         final SsoService ssoService, final SsoSolutionUser user) throws Exception {
      // Falls back to the legacy shared HTTP configuration pool, and retry stays enabled through
      // the chained constructors.
      this(ssoInfo, ssoService, user, SsoUtil.getLegacyHttpConfigPool());
   }
   
   /**
    * Constructs an SsoAdminClient using the given admin user and HTTP
    * configuration provider.
    * 
    * <p><p><b>NOTE:</b> Retry is enabled by default. If you don't want retry,
    * use {@link #SsoAdminServiceImpl(SsoServerInfo, SsoService, SsoSolutionUser, HttpConfigurationProvider, boolean)}
    * instead.
    * 
    * @param ssoInfo information for the SSO server
    * @param ssoService - SsoService that is used to get the <code>SsoAdminClient</code>
    * @param user se
    * @param httpConfigProvider - {@link HttpConfigurationProvider} instance
    * @throws Exception
    * @see #SsoAdminServiceImpl(SsoServerInfo, SsoService, SsoSolutionUser, HttpConfigurationProvider)
    */
   public SsoAdminServiceImpl(final SsoServerInfo ssoInfo, 
         final SsoService ssoService, final SsoSolutionUser user,
         @Nonnull final HttpConfigurationProvider httpConfigProvider)
            throws Exception {
      this(ssoInfo, ssoService, user, httpConfigProvider, true);
   }
   
   /**
    * Constructs an SsoAdminClient using the given admin user and HTTP
    * configuration provider.
    * 
    * @param ssoInfo information for the SSO server
    * @param ssoService - SsoService that is used to get the <code>SsoAdminClient</code>
    * @param user se
    * @param httpConfigProvider - {@link HttpConfigurationProvider} instance
    * @param allowRetry true if this SsoAdminClient instance allows request retry,
    *                   false otherwise
    * @throws Exception
    * @see #SsoAdminServiceImpl(SsoServerInfo, SsoService, SsoSolutionUser, HttpConfigurationProvider)
    */
   public SsoAdminServiceImpl(final SsoServerInfo ssoInfo, 
         final SsoService ssoService, final SsoSolutionUser user,
         @Nonnull final HttpConfigurationProvider httpConfigProvider,
         boolean allowRetry)
            throws Exception {
      Validate.notNull(httpConfigProvider, "httpConfigProvider is null");
      ClientAuthenticator<Client> authenticator =
            getAuthenticator(ssoInfo, user);
      
      _httpConfigProvider = httpConfigProvider;
      // Same ordering rule as the token constructor: _httpConfigProvider has to be set before
      // getClientMonitor reads it.
      _clientMonitor = getClientMonitor(ssoInfo, authenticator, allowRetry);
   }
   
   private ClientMonitor<Client> getClientMonitor(
		   SsoServerInfo ssoInfo,
         ClientAuthenticator<Client> clientAuthenticator,
         boolean allowRetry) throws Exception {
         Client client = null;
      // Short circuit for non-authenticating Authenticator.
      
      if (NON_AUTHENTICATING_AUTHENTICATOR == clientAuthenticator) {
         // No callback is passed and allowRetry is not forwarded, so a NotAuthenticated fault on
         // this client is never retried through this class.
         client = SsoUtilInternal.createSsoAdminClient(ssoInfo, null,
        		 _httpConfigProvider);
         return new ClientMonitorImpl<Client>(client, clientAuthenticator);
      }

      // The callback is created before the client because the client takes it at construction. The
      // monitor it needs can only be attached once the client exists.
      final RequestRetryCallbackImpl callback = new RequestRetryCallbackImpl();
      
      // Ordinary pre-emptive authentication algorithm after the first
      // authentication.
      client = SsoUtilInternal.createSsoAdminClient(ssoInfo, callback,
    		  _httpConfigProvider, allowRetry);
         
      ClientMonitor<Client> monitor = new ClientMonitorImpl<Client>(client,
    		  clientAuthenticator);
      // Attaches the monitor to the callback. Until this line runs, a retry request sees a null
      // monitor and declines.
      callback._clientMonitor = monitor;
      
      // The first login happens here, so a bad token or key surfaces from the constructor rather
      // than from the first service call. The client is not handed on then, so it is shut down.
      try {
         monitor.authenticate();
      } catch (Exception e) {
         client.shutdown();
         throw e;
      }
      
      return monitor;
   }

   /**
    * Logs in to the SSO session manager by signing the request with the holder-of-key private key
    * and the given SAML token.
    */
   private static void processLogin(final Client client,
         final SsoServerInfo info, final SamlToken samlToken,
         final PrivateKey hokPrivateKey) throws URISyntaxException,
         NoSuchAlgorithmException, NoSuchProviderException,
         InvalidKeySpecException, ServiceFault {
      final ManagedObjectReference sessionManagerMoref = SsoUtilInternal
            .getSsoAdminServiceContent(client).getSessionManager();
      final SessionManager sessionManager = VmomiClientHelper.createStub(
            client, SessionManager.class, sessionManagerMoref,
            SsoAdminServiceImpl.class.getClassLoader());

      // The signing context is set only on this SessionManager stub. Stubs created later by the
      // service getters do not receive it from here.
      final RequestContextImpl ctx = new RequestContextImpl();
      ctx.setSignInfo(new SignInfoImpl(hokPrivateKey, samlToken));
      ((Stub) sessionManager)._setRequestContext(ctx);

      sessionManager.login();
   }

   @Override
   public ConfigurationManagementService getConfigurationManagementService()
         throws SsoServiceException {
      // Each getter follows one pattern. It checks out a client, resolves a service reference from
      // the admin service content, and builds a stub. Any failure, including checkout, is wrapped
      // in SsoServiceException. The client is released in every case, and releaseClient gets null
      // if checkout threw.
      Client client = null;

      try {
         client = _clientMonitor.checkoutClient();
         final ManagedObjectReference configurationManagementServiceMoref = SsoUtilInternal
               .getSsoAdminServiceContent(client)
               .getConfigurationManagementService();
         return VmomiClientHelper.createStub(client,
               ConfigurationManagementService.class,
               configurationManagementServiceMoref,
               SsoAdminServiceImpl.class.getClassLoader());
      } catch (final Exception e) {
         throw new SsoServiceException(e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }

   @Override
   public IdentitySourceManagementService getIdentitySourceManagementService()
         throws SsoServiceException {
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();
         final ManagedObjectReference serviceMoref = SsoUtilInternal
               .getSsoAdminServiceContent(client)
               .getIdentitySourceManagementService();
         return VmomiClientHelper.createStub(client,
               IdentitySourceManagementService.class, serviceMoref,
               SsoAdminServiceImpl.class.getClassLoader());
      } catch (final Exception e) {
         throw new SsoServiceException(e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }

   @Override
   public PasswordPolicyService getPasswordPolicyService()
         throws SsoServiceException {
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();
         final ManagedObjectReference serviceMoref = SsoUtilInternal
               .getSsoAdminServiceContent(client).getPasswordPolicyService();
         return VmomiClientHelper.createStub(client,
               PasswordPolicyService.class, serviceMoref,
               SsoAdminServiceImpl.class.getClassLoader());
      } catch (final Exception e) {
         throw new SsoServiceException(e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }

   @Override
   public PrincipalDiscoveryService getPrincipalDiscoveryService()
         throws SsoServiceException {
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();
         final ManagedObjectReference serviceMoref = SsoUtilInternal
               .getSsoAdminServiceContent(client)
               .getPrincipalDiscoveryService();
         return VmomiClientHelper.createStub(client,
               PrincipalDiscoveryService.class, serviceMoref,
               SsoAdminServiceImpl.class.getClassLoader());
      } catch (final Exception e) {
         throw new SsoServiceException(e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }

   @Override
   public PrincipalManagementService getPrincipalManagementService()
         throws SsoServiceException {
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();
         final ManagedObjectReference serviceMoref = SsoUtilInternal
               .getSsoAdminServiceContent(client)
               .getPrincipalManagementService();
         return VmomiClientHelper.createStub(client,
               PrincipalManagementService.class, serviceMoref,
               SsoAdminServiceImpl.class.getClassLoader());
      } catch (final Exception e) {
         throw new SsoServiceException(e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }

   @Override
   public RoleManagementService getRoleManagementService()
         throws SsoServiceException {
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();
         final ManagedObjectReference serviceMoref = SsoUtilInternal
               .getSsoAdminServiceContent(client).getRoleManagementService();
         return VmomiClientHelper.createStub(client,
               RoleManagementService.class, serviceMoref,
               SsoAdminServiceImpl.class.getClassLoader());
      } catch (final Exception e) {
         throw new SsoServiceException(e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }

   @Override
   public void logout() throws SsoServiceException {
      try {
         // Shutdown of the monitor is the only teardown path in this class. Any failure is
         // rethrown wrapped in SsoServiceException.
         _clientMonitor.shutdown();
      } catch (final Exception e) {
         throw new SsoServiceException(e);
      }
   }
   
   @Override
   public LockoutPolicyService getLockoutPolicyService()
         throws SsoServiceException {
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();
         final ManagedObjectReference serviceMoref = SsoUtilInternal
               .getSsoAdminServiceContent(client).getLockoutPolicyService();
         return VmomiClientHelper.createStub(client,
               LockoutPolicyService.class, serviceMoref,
               SsoAdminServiceImpl.class.getClassLoader());
      } catch (final Exception e) {
         throw new SsoServiceException(e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }
   
   @Override
   public SystemManagementService getSystemManagementService()
         throws SsoServiceException {
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();
         final ManagedObjectReference serviceMoref = SsoUtilInternal
               .getSsoAdminServiceContent(client).getSystemManagementService();
         return VmomiClientHelper.createStub(client,
               SystemManagementService.class, serviceMoref,
               SsoAdminServiceImpl.class.getClassLoader());
      } catch (final Exception e) {
         throw new SsoServiceException(e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }

   @Override
   public ComputerManagementService getComputerManagementService()
         throws SsoServiceException {
      Client client = null;
      try {
         client = _clientMonitor.checkoutClient();
         final ManagedObjectReference serviceMoref = SsoUtilInternal
               .getSsoAdminServiceContent(client).getComputerManagementService();
         return VmomiClientHelper.createStub(client,
               ComputerManagementService.class, serviceMoref,
               SsoAdminServiceImpl.class.getClassLoader());
      } catch (final Exception e) {
         throw new SsoServiceException(e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
   }
   
   /**
    * Unlike the service getters, this one never throws. Any failure is logged at warn level and
    * null is returned, so callers must check the result.
    */
   @Override
   public <T extends ManagedObject> T getManagedObject(final Class<T> type,
         final ManagedObjectReference ref) {
      Client client = null;
      T managedObject = null;
      try {
         client = _clientMonitor.checkoutClient();
         managedObject = VmomiClientHelper.createStub(client, type, ref,
               SsoAdminServiceImpl.class.getClassLoader());
      } catch (final Exception e) {
         _logger.warn("Exception while getting ManagedObject", e);
      } finally {
         _clientMonitor.releaseClient(client);
      }
      return managedObject;
   }
   
   private static ClientAuthenticator<Client> getAuthenticator(
         final SsoServerInfo ssoInfo, final SsoService ssoService,
         final SamlToken token, final HttpSession userSession) {
      // A null token yields the shared non-authenticating singleton. getClientMonitor detects this
      // by identity and skips login and retry.
      if (token == null) {
         return NON_AUTHENTICATING_AUTHENTICATOR;
      }
      return new TokenClientAuthenticator(ssoInfo, ssoService, token,
            userSession);
   }
   
   private static ClientAuthenticator<Client> getAuthenticator(
         final SsoServerInfo info, final SsoSolutionUser user) {
      // user must not be null. A solution user with no logged-in token for the server's domain gets
      // the non-authenticating singleton.
      if (user.getLoggedInToken(info.getSsoDomain()) == null) {
         return NON_AUTHENTICATING_AUTHENTICATOR;
      }
      return new SolutionUserAuthenticator(info, user);
   }
   
   /**
    * Authenticates with the token passed in on the first call only. Every later call is treated as
    * a renewal and looks up a fresh token from the session instead.
    */
   private static class TokenClientAuthenticator implements ClientAuthenticator<Client> {
      private final SsoServerInfo _ssoInfo;
      private final SsoService _ssoService;
      private final SamlToken _token;
      private final HttpSession _session;
      private final AtomicBoolean _isFirstAttempt = new AtomicBoolean(true);

      TokenClientAuthenticator(final SsoServerInfo ssoInfo,
            final SsoService ssoService, final SamlToken token,
            final HttpSession session) {
         _ssoInfo = ssoInfo;
         _ssoService = ssoService;
         _token = token;
         _session = session;
      }

      @Override
      public void authenticate(Client client) throws Exception {
         // getAndSet ensures exactly one call, even under concurrent calls, uses the constructor
         // token. Every call after that takes the renewal path.
         boolean isFirstAttempt = _isFirstAttempt.getAndSet(false);
         
         SamlToken token = _token;
         
         if (!isFirstAttempt) {
            // When this value is false, this is an attempt to renew a token
            // in response to a NotAuthenticated exception, possibly caused
            // by expiration of the token.
            token = AuthSessionUtil.getSsoToken();
            // The current-context token is tried first, and the session captured at construction
            // is the fallback.
            if (token == null) {
               token = AuthSessionUtil.getSsoToken(_session);
            }
            // With no token from either lookup, renewal fails here instead of retrying the login
            // with the stale constructor token.
            if (token == null) {
               throw new IllegalStateException(
                     "No token for the retry.");
            }
         }
         
         // The private key is fetched on every call, not cached by this authenticator.
         processLogin(client, _ssoInfo, token, _ssoService.getHokPrivateKey());
      }

      @Override
      public void logout(Client client) throws Exception {
         processLogout(client);
      }
   }
   
   /**
    * Authenticates with the solution user's token for the server's SSO domain, signed with the
    * solution user's private key. Every call reads the user's current token.
    */
   private static class SolutionUserAuthenticator implements ClientAuthenticator<Client> {
      private final SsoServerInfo _ssoInfo;
      private final SsoSolutionUser _user;

      SolutionUserAuthenticator(final SsoServerInfo ssoInfo, final SsoSolutionUser user) {
         _ssoInfo = ssoInfo;
         _user = user;
      }

      @Override
      public void authenticate(Client client) throws Exception {
         processLogin(client, _ssoInfo, _user.getLoggedInToken(_ssoInfo.getSsoDomain()),
               _user.getPrivateKey());
      }

      @Override
      public void logout(Client client) throws Exception {
         processLogout(client);
      }
   }
   
   /**
    * Used when there is no token. authenticate does nothing, and logout only shuts the client
    * down, since no server session was ever opened.
    */
   private static class NonAuthenticatingAuthenticator implements ClientAuthenticator<Client> {
      
      @Override
      public void authenticate(Client client) {
      }

      @Override
      public void logout(Client client) {
         // client must not be null.
         ValidationUtil.paramsNotNull(client);
         
         client.shutdown();
      }
   }
   
   /**
    * Re-authenticates and asks for a retry only on NotAuthenticated, such as an expired token.
    * Every other exception is passed through as no retry.
    */
   private static class RequestRetryCallbackImpl implements RequestRetryCallback {
         /**
          * Retry is allowed while attemptCount is below this value. For example, attemptCount 2
          * retries and attemptCount 3 does not.
          */
         private static final int MAX_RETRIES = 3;
         
         /**
          * The field is volatile because it is set by the constructing thread after the client
          * exists, and read by whichever thread hits the fault.
          */
         private volatile ClientMonitor<Client> _clientMonitor;
         
         @Override
         public boolean retry(Exception e, InvocationContext ctx, int attemptCount) {
            if (e instanceof NotAuthenticated && attemptCount < MAX_RETRIES) {
               ClientMonitor<Client> monitor = _clientMonitor;
               if (monitor == null) {
                  return false;
               }
               try {
                  // A successful re-login returns true so the failed request is sent again. If the
                  // re-login throws, the error is logged and the original exception stands.
                  monitor.authenticate();
                  return true;
               } catch (Exception e1) {
                  _logger.error("Exception while re-authenticating", e1);
                  return false;
               }
            } else {
               return false;
            }
         }
      }
   
   /**
    * Logs out of the SSO session, then shuts the client down. client must not be null.
    */
   private static void processLogout(Client client) throws Exception {
      ValidationUtil.paramsNotNull(client);

      try {
         final ManagedObjectReference sessionManagerMoref =
               SsoUtilInternal
               .getSsoAdminServiceContent(client).getSessionManager();

         final SessionManager sessionManager = VmomiClientHelper.createStub(
               client,
               SessionManager.class,
               sessionManagerMoref,
               SsoAdminServiceImpl.class.getClassLoader());

         sessionManager.logout();
      } finally {
         // The client is shut down even when resolving the session manager or the logout call
         // fails. Either way, the client cannot be used after this method.
         client.shutdown();
      }
   }
}
