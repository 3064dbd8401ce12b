package com.vmware.vise.vim.security.sso.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.GssNegotiationClient;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.exception.InvalidTimingException;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.security.sso.SsoConstants;
import com.vmware.vise.vim.security.sso.SsoSolutionUser;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.security.sso.TestCertificates;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;
import com.vmware.vise.vim.security.sso.exception.SsoSspiChallenge;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.LookupStandIn;
import standin.SignedSamlToken;
import standin.SsoStandIn;

class SsoServiceImplTest {

   /**
    * Supplies an empty trust array and no key store.
    */
   static final KeystoreService KEYSTORE = new KeystoreService() {
      @Override
      public X509Certificate[] getSslTrustCertificates() {
         return new X509Certificate[0];
      }

      @Override
      public KeyStore getKeyStore() {
         return null;
      }
   };

   private static SsoStandIn _sso;
   private static SsoServiceImpl _service;

   @BeforeAll
   static void start() {
      _sso = new SsoStandIn(SsoDomain.getLocal(), "https://sso-service.test");
      _sso.addUser("admin", "secret", "Administrators");
      _service = newService(_sso);
   }

   @AfterAll
   static void stop() {
      _service.shutdown();
      _sso.close();
   }

   static SsoServiceImpl newService(SsoStandIn sso) {
      return newService(sso, null);
   }

   static SsoServiceImpl newService(SsoStandIn sso, SsoSolutionUser user) {
      LookupStandIn lookup =
            new LookupStandIn("https://ls.test", null, null, sso.getRegistration());
      return new SsoServiceImpl(new SsoLsLocatorImpl(lookup, KEYSTORE), true, user, KEYSTORE,
            () -> 600, SsoUtil.getLegacyHttpConfigPool());
   }

   /** A solution user with no tokens and the given key and certificate. */
   static SsoSolutionUser user(PrivateKey key, X509Certificate certificate) {
      // Both token getters return null, so the service gets nothing from this user but the key and
      // certificate.
      return new SsoSolutionUser() {
         @Override
         @Deprecated
         public SamlToken getLoggedInToken() {
            return null;
         }

         @Override
         public SamlToken getLoggedInToken(SsoDomain domain) {
            return null;
         }

         @Override
         public PrivateKey getPrivateKey() {
            return key;
         }

         @Override
         public X509Certificate getCertificate() {
            return certificate;
         }
      };
   }

   /** A token signed with a key the SSO server does not have. */
   static SamlToken foreignToken(SsoServiceImpl service) {
      // Validity runs 600000 ms (ten minutes) from now, so the rejection by validateToken comes
      // from the signature, made with the service's own HOK key rather than the server's signing
      // key.
      return SignedSamlToken.issue("foreign", new PrincipalId("admin", null), List.of(),
            new Date(), new Date(System.currentTimeMillis() + 600000), false, false, null,
            service.getHokPrivateKey());
   }

   static SamlToken acquire(SsoServiceImpl service, long lifetimeMs, boolean renewable)
         throws Exception {
      return service.acquireToken("admin", "secret",
            SsoUtil.buildTokenSpec(lifetimeMs, null, renewable));
   }

   /**
    * A 1 ms lifetime followed by a 20 ms sleep leaves a token already past its expiry.
    */
   static SamlToken expiredToken(SsoServiceImpl service) throws Exception {
      SamlToken token = acquire(service, 1, false);
      Thread.sleep(20);
      return token;
   }

   @Test
   void acquiresAndValidatesTokens() throws Exception {
      SamlToken token = acquire(_service, 600000, false);
      // The subject comes back qualified with the local domain's name, and a wrong password makes
      // acquisition throw.
      assertEquals(new PrincipalId("admin", SsoDomain.getLocal().getName()), token.getSubject());
      assertEquals("Administrators", token.getGroupList().get(0).getName());
      assertThrows(SsoServiceException.class, () -> _service.acquireToken("admin", "wrong",
            SsoUtil.buildTokenSpec(600000, null, false)));
      assertTrue(_service.validateToken(token));
      assertFalse(_service.validateToken(expiredToken(_service)));
      assertFalse(_service.validateToken(foreignToken(_service)));
   }

   @Test
   void exchangesDelegatesAndRenewsTokens() throws Exception {
      SamlToken token = acquire(_service, 600000, true);
      // The exchanged token asks for 300000 ms and is not renewable, which is why renewing it at
      // the end must throw.
      SamlToken exchanged =
            _service.acquireTokenByToken(token, SsoUtil.buildTokenSpec(300000, null, false));
      assertEquals(token.getSubject(), exchanged.getSubject());

      SamlToken delegated =
            SsoUtil.getDelegatedToken(_service, SsoDomain.getLocal(), token, "svc", true);
      assertEquals("svc", delegated.getDelegate());
      assertTrue(delegated.isRenewable());
      // Expects 599000 ms, one second less than the 600000 ms lifetime of the source token.
      assertEquals(600000 - 1000, delegated.getExpirationTime().getTime()
            - delegated.getStartTime().getTime());

      SamlToken renewed = _service.renewToken(token, 1200000);
      assertTrue(renewed.getExpirationTime().after(token.getExpirationTime()));
      assertThrows(SsoServiceException.class, () -> _service.renewToken(exchanged, 1200000));
   }

   @Test
   void buildsTokensFromTheirXml() throws Exception {
      SamlToken token = acquire(_service, 600000, false);
      assertEquals(token.getId(), _service.buildToken(token.toXml()).getId());
      // Changing the subject name in the XML must make parsing fail rather than yield a token for
      // another user.
      assertThrows(SsoServiceException.class, () -> _service.buildToken(
            token.toXml().replace("name=\"admin\"", "name=\"root\"")));
   }

   @Test
   void negotiatesTokens() throws Exception {
      GssNegotiationClient client =
            _service.obtainGssNegotiationClient(SsoUtil.buildTokenSpec(600000, null, false));
      // The first leg, for an unknown user, fails with an SSPI challenge as the cause; the same
      // client then finishes with a known user.
      SsoServiceException e = assertThrows(SsoServiceException.class,
            () -> _service.negotiateToken(client, leg("nobody")));
      assertInstanceOf(SsoSspiChallenge.class, e.getCause());
      assertEquals("admin", _service.negotiateToken(client, leg("admin")).getSubject().getName());
   }

   /**
    * Encodes a user name as Base64 of its UTF-8 bytes; "admin" becomes "YWRtaW4=".
    */
   private static String leg(String userName) {
      return Base64.getEncoder().encodeToString(userName.getBytes(StandardCharsets.UTF_8));
   }

   @Test
   void givesStsCertificatesAndASelfSignedHokCertificate() throws Exception {
      assertArrayEquals(new X509Certificate[] { _sso.getSigningCertificate() },
            _service.getStsCertificates());
      X509Certificate certificate = _service.getHokCertificate();
      // Verifying with its own public key shows the certificate is self-signed; equal RSA moduli
      // show it pairs with the HOK private key.
      certificate.verify(certificate.getPublicKey());
      assertEquals(((RSAKey) certificate.getPublicKey()).getModulus(),
            ((RSAKey) _service.getHokPrivateKey()).getModulus());
      // A solution user with only a key or only a certificate gets the self-signed pair.
      KeyPair keyPair = SsoUtilInternal.createHokKeyPair();
      for (SsoSolutionUser user : List.of(user(keyPair.getPrivate(), null),
            user(null, SsoUtilInternal.createHokCertificate(keyPair)))) {
         SsoServiceImpl service = newService(_sso, user);
         assertEquals(((RSAKey) service.getHokCertificate().getPublicKey()).getModulus(),
               ((RSAKey) service.getHokPrivateKey()).getModulus());
      }
   }

   @Test
   void anExpiredHokCertificateStopsTokenAcquisition() throws Exception {
      KeyPair keyPair = SsoUtilInternal.createHokKeyPair();
      // The certificate's validity offsets, -120000 and -60000 ms, make it the expired case; the
      // extra service is shut down even if the assertion fails.
      SsoServiceImpl service = newService(_sso, user(keyPair.getPrivate(),
            TestCertificates.newCertificate(keyPair, "expired", -120000, -60000)));
      try {
         assertThrows(SsoServiceException.class, () -> acquire(service, 600000, false));
      } finally {
         service.shutdown();
      }
   }

   @Test
   void checksTheRemainingTokenLifetime() throws Exception {
      long min = SsoConstants.MIN_SSO_TOKEN_LIFETIME;
      // A lifetime one minute above the minimum passes and one minute below fails, while an
      // already expired token throws instead of returning false.
      assertTrue(_service.checkTokenLifetime(acquire(_service, min + 60000, false)));
      assertFalse(_service.checkTokenLifetime(acquire(_service, min - 60000, false)));
      SamlToken expired = expiredToken(_service);
      assertThrows(InvalidTimingException.class, () -> _service.checkTokenLifetime(expired));
   }

   @Test
   void stsPoolFactoryValidatesOnlyWhatItMadeAndKept() throws Exception {
      // Only the connection URL is set; everything else in the config is null.
      SecurityTokenServiceConfig config = new SecurityTokenServiceConfig(
            new SecurityTokenServiceConfig.ConnectionConfig(new URL("https://sts.test"), null,
                  null), null, null, null);
      StsPoolableObjectFactory factory = new StsPoolableObjectFactory(config);
      Object first = factory.makeObject();
      Object second = factory.makeObject();
      factory.destroyObject(first);
      // validateObject accepts only an object this factory made and has not destroyed; an object
      // from a second factory with the same config is refused.
      assertFalse(factory.validateObject(first));
      assertTrue(factory.validateObject(second));
      assertFalse(factory.validateObject(new StsPoolableObjectFactory(config).makeObject()));
   }
}
