/*
 * Checks that SsoLsLocatorImpl turns lookup-service SSO registrations into server info for the
 * local SSO domain only. It also checks that one lookup query is reused until the lookup URL or
 * the domain-controller System property changes. Each test feeds a LookupStandIn with
 * registrations built by sso and counts its queries.
 */
package com.vmware.vise.vim.security.sso.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.binding.lookup.ServiceRegistration.Attribute;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.lookup.LookupUtil;
import com.vmware.vise.vim.security.sso.SsoConstants;
import com.vmware.vise.vim.security.sso.SsoServerInfo;

import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.LookupStandIn;
import standin.VmAfClient;

class SsoLsLocatorImplTest {

   private final KeystoreService _ksService = new KeystoreService() {
      @Override
      public X509Certificate[] getSslTrustCertificates() {
         return null;
      }

      @Override
      public KeyStore getKeyStore() {
         return null;
      }
   };

   /**
    * Clears the property after every test so a value set in one test cannot change the caching
    * seen by another.
    */
   @AfterEach
   void clearDomainController() {
      System.clearProperty(VmAfClient.DOMAIN_CONTROLLER_PROPERTY);
   }

   /**
    * Builds one SSO registration. A null url leaves it without endpoints and a null domainId
    * leaves it without the domain-id attribute, so tests can give partial data.
    */
   private static Info sso(String domainId, String type, String url) {
      Info info = new Info();
      info.setServiceType(LookupUtil.SSO);
      if (url != null) {
         info.setServiceEndpoints(new Endpoint[] {
               new Endpoint(URI.create(url), new EndpointType("wsTrust", type), new String[1])});
      }
      if (domainId != null) {
         info.setServiceAttributes(new Attribute[] {
               new Attribute(LookupUtil.LS_SERVICE_ATTR__DOMAIN_ID, domainId)});
      }
      return info;
   }

   @Test
   void buildsTheLocalInfoAndCachesIt() throws Exception {
      // Of the three registrations only the local domain ends up in the map, yet the admin URL is
      // still taken from the registration that carries no domain id.
      LookupStandIn ls = new LookupStandIn("https://ls/a", null, null,
            sso("other.domain", SsoConstants.SSO_IDENTITY_ENDPOINT_TYPE, "https://o/sts"),
            sso(SsoDomain.getLocal().getId(), SsoConstants.SSO_IDENTITY_ENDPOINT_TYPE, "https://l/sts"),
            sso(null, SsoConstants.SSO_ADMIN_ENDPOINT_TYPE, "https://l/admin"));
      SsoLsLocatorImpl locator = new SsoLsLocatorImpl(ls, _ksService);

      assertEquals(Set.of(SsoDomain.getLocal()), locator.getSsoServerInfos().keySet());
      SsoServerInfo info = locator.getSsoServerInfo();
      assertEquals("https://l/sts", info.getStsUrl());
      assertEquals("https://l/admin", info.getAdminAppUrl());

      // Both reads above were answered by one query. A new service URL forces a second query, and
      // setting the property forces exactly one more, which the following call reuses.
      assertEquals(1, ls.getQueryCount());
      ls.setServiceUrl("https://ls/b");
      locator.getSsoServerInfo();
      assertEquals(2, ls.getQueryCount());
      System.setProperty(VmAfClient.DOMAIN_CONTROLLER_PROPERTY, "dc");
      locator.getSsoServerInfo();
      locator.getSsoServerInfo();
      assertEquals(3, ls.getQueryCount());
   }

   @Test
   void failsWithoutALocalRegistrationWithEndpoints() {
      LookupStandIn ls = new LookupStandIn("https://ls/a", null, null,
            sso(SsoDomain.getLocal().getId(), null, null));
      // The constructor runs before assertThrows, so it must not fail; the error comes from the
      // first lookup.
      assertThrows(IllegalStateException.class, new SsoLsLocatorImpl(ls, _ksService)::getSsoServerInfo);
   }
}
