/*
 * Checks SsoUtil's helpers: the user and groups of a SAML token or of the session's token,
 * splitting principal names, building TokenSpec objects, selecting an SsoServerInfo by domain, and
 * the legacy HTTP config pool. Calls that read the session need a mock request bound through
 * RequestContextHolder, which unbindRequest clears after each test.
 */
package com.vmware.vise.vim.security.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;

import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import standin.SignedSamlToken;

class SsoUtilTest {

   @AfterEach
   void unbindRequest() {
      RequestContextHolder.resetRequestAttributes();
   }

   @Test
   @SuppressWarnings("deprecation")
   void givesUserAndGroupsOfATokenAndOfTheSession() throws Exception {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(1024);
      // The start and end times are the same instant, and the reads below still succeed on this
      // token.
      SamlToken token = SignedSamlToken.issue("t", new PrincipalId("admin", "dom"),
            List.of(new PrincipalId("admins", "dom"), new PrincipalId("solo", "")), new Date(),
            new Date(), false, false, null, generator.generateKeyPair().getPrivate());
      // Groups are written as "domain\name", and a group with an empty domain is just its name
      // with no backslash; the user "admin" of "dom" becomes "dom\admin" in the same way.
      Set<String> groups = Set.of("dom\\admins", "solo");
      assertEquals("dom\\admin", SsoUtil.getUser(token));
      assertEquals(groups, SsoUtil.getGroups(token));

      RequestContextHolder.setRequestAttributes(
            new ServletRequestAttributes(new MockHttpServletRequest()));
      // Stored under the local domain, which is also where the no-argument getUser and getGroups
      // read from.
      AuthSessionUtil.setSsoToken(SsoDomain.getLocal(), token);
      assertEquals("dom\\admin", SsoUtil.getUser());
      assertEquals(groups, SsoUtil.getGroups(SsoDomain.getLocal()));
      assertEquals(groups, SsoUtil.getGroups());
   }

   @Test
   void splitsPrincipalNames() {
      assertEquals("svcuser", SsoUtil.getUserName("svcuser@corp.local"));
      assertEquals("corp.local", SsoUtil.getDomainName("svcuser@corp.local"));
      assertEquals("svcuser", SsoUtil.getUserName("CORP.LOCAL\\svcuser"));
      assertEquals("CORP.LOCAL", SsoUtil.getDomainName("CORP.LOCAL\\svcuser"));
      assertEquals("Local System", SsoUtil.getUserName("Local System"));
      assertEquals("", SsoUtil.getDomainName("Local System"));
   }

   @Test
   void buildsTokenSpecs() {
      // The lifetime passes through as given; a null delegation spec becomes a non-delegable spec
      // with no delegate, not a null spec.
      TokenSpec plain = SsoUtil.buildTokenSpec(5000, null, true);
      assertEquals(5000, plain.getTokenLifetime());
      assertTrue(plain.isRenewable());
      assertFalse(plain.getDelegationSpec().isDelegable());
      assertNull(plain.getDelegationSpec().getDelegateTo());
      TokenSpec.DelegationSpec delegation = new TokenSpec.DelegationSpec(true, "svc");
      // A delegation spec that is passed in comes back as the same instance.
      assertSame(delegation, SsoUtil.buildTokenSpec(5000, delegation, false).getDelegationSpec());
   }

   @Test
   void givesTheServerInfoOfADomainOrFails() throws Exception {
      SsoDomain domain = SsoDomain.valueOf("a.local", null);
      SsoServerInfo info = new SsoServerInfo.Builder().ssoDomain(domain).getInstance();
      // A missing domain and a domain mapped to null both raise IllegalStateException, so a null
      // entry counts as absent.
      assertSame(info, SsoUtil.getSsoServerInfo(Map.of(domain, info), domain));
      assertThrows(IllegalStateException.class,
            () -> SsoUtil.getSsoServerInfo(Map.of(domain, info), SsoDomain.getLocal()));
      assertThrows(IllegalStateException.class,
            () -> SsoUtil.getSsoServerInfo(Collections.singletonMap(domain, null), domain));
   }

   @Test
   void givesOneLegacyPoolToAllCallers() {
      // With the configured pool cleared, repeated calls still return one and the same instance.
      SsoUtil.setHttpConfigPool(null);
      assertSame(SsoUtil.getLegacyHttpConfigPool(), SsoUtil.getLegacyHttpConfigPool());
   }
}
