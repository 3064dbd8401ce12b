/*
 * Stand-in for single sign-on (a sign-in service, not rebuilt here): the security token service
 * and the admin service of one SSO domain, bound in EndpointRegistry. It knows the users and
 * solution users its creator adds, signs its tokens with a key pair of its own, and gives the
 * lookup registration of its admin, STS and web SSO endpoints.
 */
package standin;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.sso.SessionManager;
import com.vmware.vim.binding.sso.admin.ComputerManagementService;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.IdentitySourceManagementService;
import com.vmware.vim.binding.sso.admin.LockoutPolicyService;
import com.vmware.vim.binding.sso.admin.PasswordPolicyService;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService;
import com.vmware.vim.binding.sso.admin.PrincipalManagementService;
import com.vmware.vim.binding.sso.admin.RoleManagementService;
import com.vmware.vim.binding.sso.admin.ServiceContent;
import com.vmware.vim.binding.sso.admin.ServiceInstance;
import com.vmware.vim.binding.sso.admin.SystemManagementService;
import com.vmware.vim.binding.sso.fault.InvalidCredentials;
import com.vmware.vim.binding.sso.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidRequest;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.GssNegotiationClient.GssNegotiationResult;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vise.vim.security.sso.SsoConstants;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V1CertificateGenerator;

/**
 * One SSO domain's STS and admin service.
 */
public class SsoStandIn implements AutoCloseable {

   private static final byte[] CHALLENGE = "challenge".getBytes(StandardCharsets.UTF_8);

   private final SsoDomain _domain;
   private final String _stsUrl;
   private final String _adminUrl;
   private final String _webSsoUrl;
   private final KeyPair _keyPair;
   private final X509Certificate _certificate;
   private final Map<String, String> _passwords = new ConcurrentHashMap<>();
   private final Map<String, List<PrincipalId>> _groups = new ConcurrentHashMap<>();
   private final Map<X509Certificate, String> _solutionUsers = new ConcurrentHashMap<>();
   /** The subject logged in per admin client session id. */
   private final Map<String, String> _sessions = new ConcurrentHashMap<>();
   private final ServiceContent _content = new ServiceContent();
   /** The admin service's objects: reference to interface. */
   private final Map<ManagedObjectReference, Class<?>> _objects = new HashMap<>();

   /**
    * Binds the STS at baseUrl + "/sts/STSService" and the admin service at baseUrl +
    * "/sso-adminserver/sdk"; the web SSO endpoint is only registered, at baseUrl +
    * "/websso/SAML2/Metadata".
    *
    * @param domain the SSO domain
    * @param baseUrl the server URL, e.g. "https://sso.test"
    */
   public SsoStandIn(SsoDomain domain, String baseUrl) {
      _domain = domain;
      _stsUrl = baseUrl + "/sts/STSService";
      _adminUrl = baseUrl + "/sso-adminserver/sdk";
      // The web SSO URL is only registered and never bound, so nothing answers at it, unlike the
      // web SSO endpoint of a real server.
      _webSsoUrl = baseUrl + "/websso/SAML2/Metadata";
      try {
         // A fresh RSA key pair and self-signed certificate are made for each instance, so tokens
         // from one instance never verify against another, even for the same domain, whereas a
         // real SSO server signs with its configured signing certificate.
         KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
         generator.initialize(2048);
         _keyPair = generator.generateKeyPair();
         _certificate = selfSigned(_keyPair, "CN=sso." + domain.getId());
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Cannot make the signing key and certificate", e);
      }
      _objects.put(new ManagedObjectReference("ServiceInstance", "SsoAdminServiceInstance"),
            ServiceInstance.class);
      _content.setSessionManager(ref(SessionManager.class));
      _content.setConfigurationManagementService(ref(ConfigurationManagementService.class));
      _content.setIdentitySourceManagementService(ref(IdentitySourceManagementService.class));
      _content.setPasswordPolicyService(ref(PasswordPolicyService.class));
      _content.setPrincipalDiscoveryService(ref(PrincipalDiscoveryService.class));
      _content.setPrincipalManagementService(ref(PrincipalManagementService.class));
      _content.setRoleManagementService(ref(RoleManagementService.class));
      _content.setLockoutPolicyService(ref(LockoutPolicyService.class));
      _content.setSystemManagementService(ref(SystemManagementService.class));
      _content.setComputerManagementService(ref(ComputerManagementService.class));
      EndpointRegistry.bind(_stsUrl, new Sts());
      EndpointRegistry.bind(_adminUrl, (VmomiEndpoint) this::invoke);
   }

   /**
    * Adds a user that acquires tokens by password (or by a GSS leg of its name).
    */
   public void addUser(String name, String password, String... groups) {
      List<PrincipalId> ids = new ArrayList<>();
      for (String group : groups) {
         ids.add(new PrincipalId(group, _domain.getName()));
      }
      _groups.put(name, ids);
      _passwords.put(name, password);
   }

   /**
    * Adds a solution user that acquires tokens by the certificate's key.
    */
   public void addSolutionUser(String name, X509Certificate certificate) {
      _solutionUsers.put(certificate, name);
   }

   /**
    * @return the certificate whose key signs the tokens
    */
   public X509Certificate getSigningCertificate() {
      return _certificate;
   }

   /**
    * @return the subjects of the admin sessions now logged in, one per session
    */
   public List<String> getLoggedInUsers() {
      return List.copyOf(_sessions.values());
   }

   /**
    * @return the lookup registration of the admin, STS and web SSO endpoints
    */
   public ServiceRegistration.Info getRegistration() {
      String[] trust;
      try {
         trust = new String[] { Base64.getEncoder().encodeToString(_certificate.getEncoded()) };
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
      ServiceRegistration.Info info = new ServiceRegistration.Info();
      info.setServiceId("sso-" + _domain.getId());
      info.setServiceType(new ServiceRegistration.ServiceType(SsoConstants.CIS_PRODUCT_ID,
            SsoConstants.SSO_SERVICE_TYPE_ID));
      info.setServiceEndpoints(new ServiceRegistration.Endpoint[] {
            endpoint(_adminUrl, "vmomi", SsoConstants.SSO_ADMIN_ENDPOINT_TYPE, trust),
            endpoint(_stsUrl, "wsTrust", SsoConstants.SSO_IDENTITY_ENDPOINT_TYPE, trust),
            endpoint(_webSsoUrl, "http", SsoConstants.WEBSSO_ENDPOINT_TYPE, trust) });
      info.setServiceAttributes(new ServiceRegistration.Attribute[] {
            new ServiceRegistration.Attribute("domainId", _domain.getId()) });
      return info;
   }

   /**
    * Unbinds both endpoints.
    */
   @Override
   public void close() {
      EndpointRegistry.unbind(_stsUrl);
      EndpointRegistry.unbind(_adminUrl);
   }

   private Object invoke(String sessionId, ManagedObjectReference moRef, Method method,
         Object[] args, RequestContextImpl context) throws Exception {
      if (_objects.get(moRef) != method.getDeclaringClass()) {
         throw new InvalidRequest("No method " + method.getName() + " on " + moRef);
      }
      switch (method.getName()) {
      case "retrieveServiceContent":
         return _content;
      case "getIssuersCertificates":
         return getRegistration().getServiceEndpoints()[0].getSslTrust();
      case "login":
         if (context == null || context.getSignInfo() == null
               || context.getSignInfo().getToken() == null) {
            throw new NotAuthenticated("No token signs the login");
         }
         SamlToken token = valid(context.getSignInfo().getToken());
         if (token == null) {
            throw new InvalidCredentials("The token is expired or not issued here");
         }
         _sessions.put(sessionId, token.getSubject().getName());
         return null;
      case "logout":
         _sessions.remove(sessionId);
         return null;
      // Every other method is refused with InvalidRequest, including all calls on the management,
      // policy and discovery services that the content hands out, unlike the real admin service,
      // which carries those calls out.
      default:
         throw new InvalidRequest("Not supported: " + method.getName());
      }
   }

   /**
    * @return the token read back, when this service signed it and it has not expired; else null
    */
   private SamlToken valid(SamlToken token) {
      try {
         SignedSamlToken parsed = SignedSamlToken.parse(token.toXml());
         parsed.verify(new X509Certificate[] { _certificate });
         // Only the expiry is checked. A token whose start time still lies ahead is accepted,
         // unlike SAML validation, which also rejects a token before its NotBefore time.
         return parsed.getExpirationTime().getTime() > System.currentTimeMillis() ? parsed : null;
      } catch (InvalidTokenException e) {
         return null;
      }
   }

   private SamlToken issue(String id, PrincipalId subject, List<PrincipalId> groups,
         long lifetimeMs, boolean renewable, TokenSpec.DelegationSpec delegation) {
      long now = System.currentTimeMillis();
      return SignedSamlToken.issue(id, subject, groups, new Date(now), new Date(now + lifetimeMs),
            renewable, delegation.isDelegable(), delegation.getDelegateTo(),
            _keyPair.getPrivate());
   }

   private SamlToken issue(String user, List<PrincipalId> groups, TokenSpec spec) {
      return issue(UUID.randomUUID().toString(), new PrincipalId(user, _domain.getName()), groups,
            spec.getTokenLifetime(), spec.isRenewable(), spec.getDelegationSpec());
   }

   private ManagedObjectReference ref(Class<?> type) {
      ManagedObjectReference ref =
            new ManagedObjectReference(type.getSimpleName(), type.getSimpleName());
      _objects.put(ref, type);
      return ref;
   }

   private static ServiceRegistration.Endpoint endpoint(String url, String protocol, String type,
         String[] trust) {
      return new ServiceRegistration.Endpoint(URI.create(url),
            new ServiceRegistration.EndpointType(protocol, type), trust);
   }

   @SuppressWarnings("deprecation")
   private static X509Certificate selfSigned(KeyPair keyPair, String name)
         throws GeneralSecurityException {
      X509V1CertificateGenerator generator = new X509V1CertificateGenerator();
      generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
      generator.setIssuerDN(new X500Principal(name));
      generator.setSubjectDN(new X500Principal(name));
      generator.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
      generator.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 3600000L));
      generator.setPublicKey(keyPair.getPublic());
      generator.setSignatureAlgorithm("SHA256withRSA");
      return generator.generate(keyPair.getPrivate());
   }

   /**
    * The security token service.
    */
   private final class Sts implements StsEndpoint {

      @Override
      public SamlToken acquireToken(String userName, String password, TokenSpec spec)
            throws TokenRequestRejectedException {
         if (password == null || !password.equals(_passwords.get(userName))) {
            throw new TokenRequestRejectedException("Wrong user name or password");
         }
         return issue(userName, _groups.get(userName), spec);
      }

      @Override
      public SamlToken acquireTokenByCertificate(X509Certificate certificate, byte[] data,
            byte[] signature, TokenSpec spec) throws TokenRequestRejectedException {
         String name = _solutionUsers.get(certificate);
         try {
            Signature verifier = Signature.getInstance(SignedSamlToken.SIGNATURE_ALGORITHM);
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(data);
            if (name != null && verifier.verify(signature)) {
               return issue(name, List.of(), spec);
            }
         } catch (GeneralSecurityException e) {
            // Not signed with the certificate's key.
         }
         throw new TokenRequestRejectedException("No solution user holds that certificate's key");
      }

      @Override
      public SamlToken acquireTokenByToken(SamlToken token, TokenSpec spec)
            throws InvalidTokenException {
         SamlToken source = checked(token);
         return issue(UUID.randomUUID().toString(), source.getSubject(), source.getGroupList(),
               spec.getTokenLifetime(), spec.isRenewable(), spec.getDelegationSpec());
      }

      @Override
      public SamlToken renewToken(SamlToken token, long lifetimeMs)
            throws InvalidTokenException, TokenRequestRejectedException {
         SamlToken source = checked(token);
         if (!source.isRenewable()) {
            throw new TokenRequestRejectedException("Token " + source.getId()
                  + " is not renewable");
         }
         return issue(source.getId(), source.getSubject(), source.getGroupList(), lifetimeMs, true,
               new TokenSpec.DelegationSpec(source.isDelegable(), source.getDelegate()));
      }

      @Override
      public boolean validateToken(SamlToken token) {
         return token != null && valid(token) != null;
      }

      /**
       * The leg is read as a plain UTF-8 user name, and a known name completes in one step,
       * whereas real GSS negotiation exchanges opaque Kerberos or SPNEGO tokens over one or more
       * legs. Any other input gets back the same fixed leg, so for it the negotiation never
       * completes.
       */
      @Override
      public GssNegotiationResult negotiate(byte[] leg, TokenSpec spec) {
         String name = leg == null ? null : new String(leg, StandardCharsets.UTF_8);
         if (name != null && _passwords.containsKey(name)) {
            return new GssNegotiationResult(issue(name, _groups.get(name), spec), null);
         }
         return new GssNegotiationResult(null, CHALLENGE.clone());
      }

      private SamlToken checked(SamlToken token) throws InvalidTokenException {
         SamlToken valid = token == null ? null : valid(token);
         if (valid == null) {
            throw new InvalidTokenException("The token is expired or not issued here");
         }
         return valid;
      }
   }
}
