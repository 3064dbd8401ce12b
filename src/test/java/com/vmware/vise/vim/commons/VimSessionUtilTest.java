/*
 * Tests VimSessionUtil, which keeps one LinkedVcGroupRegistry per logged-in client session and
 * resolves VC services and SSO tokens through it. A registry is handed out only once the session
 * holds the "login" flag, and the same instance is returned whether it is looked up through the
 * bound request, an explicit session or the session's client id. The tests also cover session data
 * writes with an overwrite flag and concurrent first lookups.
 */
package com.vmware.vise.vim.commons;

import static java.util.Collections.nCopies;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.extensions.impl.LinkedVcGroupRegistryImpl;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import standin.SignedSamlToken;
import standin.VcStandIn;

class VimSessionUtilTest {

   @AfterEach
   void unbind() {
      RequestContextHolder.resetRequestAttributes();
   }

   @Test
   void oneRegistryPerClientAndNoneWithoutOne() {
      // No bound request, a session without the login flag and an unknown client id all end in
      // NotAuthenticatedError.
      assertThrows(NotAuthenticatedError.class, VimSessionUtil::getLinkedVcGroupRegistry);
      MockHttpServletRequest request = new MockHttpServletRequest();
      RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
      MockHttpSession session = (MockHttpSession) request.getSession();
      assertThrows(NotAuthenticatedError.class,
            () -> VimSessionUtil.getLinkedVcGroupRegistry(session));
      assertThrows(NotAuthenticatedError.class,
            () -> VimSessionUtil.getLinkedVcGroupRegistryByClientId("no-such-client"));

      SessionUtil.setData("login", true);
      // The first lookup creates the registry, and later lookups by session or client id return
      // that instance.
      LinkedVcGroupRegistry registry = VimSessionUtil.getLinkedVcGroupRegistry();
      assertSame(registry, VimSessionUtil.getLinkedVcGroupRegistry(session));
      String clientId = SessionUtil.getClientId(session);
      assertSame(registry, VimSessionUtil.getLinkedVcGroupRegistryByClientId(clientId));
      // Once the session is invalidated, its client id no longer resolves to a registry.
      session.invalidate();
      assertThrows(NotAuthenticatedError.class,
            () -> VimSessionUtil.getLinkedVcGroupRegistryByClientId(clientId));
   }

   @Test
   void setDataWithOverwriteFlagWritesToThePassedSession() {
      MockHttpSession session = new MockHttpSession();
      // An explicit session needs no bound request.
      VimSessionUtil.setData("k", "v", session, true);
      assertEquals("v", VimSessionUtil.getData("k", session));

      MockHttpServletRequest request = new MockHttpServletRequest();
      RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
      // Writes go to the passed session, not the bound request's session, and false keeps the
      // existing "v".
      VimSessionUtil.setData("k", "w", session, false);
      VimSessionUtil.setData("other", "x", session, true);
      assertEquals("v", VimSessionUtil.getData("k", session));
      assertEquals("x", VimSessionUtil.getData("other", session));
      assertNull(VimSessionUtil.getData("other"));
      // A null session, cast only to pick the overload, means the bound request's session.
      VimSessionUtil.setData("k", "y", (MockHttpSession) null, true);
      assertEquals("y", VimSessionUtil.getData("k", request.getSession()));
   }

   @Test
   void racingCallersShareOneRegistry() throws Exception {
      // Fifty rounds of eight simultaneous first lookups on a fresh session; every result must be
      // the same instance, so the registry must never be created twice for one session.
      ExecutorService pool = Executors.newFixedThreadPool(8);
      try {
         for (int round = 0; round < 50; round++) {
            MockHttpSession session = new MockHttpSession();
            SessionUtil.setData("login", true, session);
            String clientId = SessionUtil.getClientId(session);
            Callable<LinkedVcGroupRegistry> call =
                  () -> VimSessionUtil.getLinkedVcGroupRegistryByClientId(clientId);
            // invokeAll returns once every task has finished, so the later get calls do not block.
            List<Future<LinkedVcGroupRegistry>> results = pool.invokeAll(nCopies(8, call));
            for (Future<LinkedVcGroupRegistry> result : results) {
               assertSame(results.get(0).get(), result.get());
            }
         }
      } finally {
         // Shutting down in finally releases the worker threads even when an assertion fails.
         pool.shutdown();
      }
   }

   @Test
   void aRegisteredGroupGivesItsServiceAndToken() throws Exception {
      RequestContextHolder.setRequestAttributes(
            new ServletRequestAttributes(new MockHttpServletRequest()));
      // The VC and the token's principal use the same "vc.sso" domain, under which the token is
      // stored before the group is registered.
      SsoDomain domain = SsoDomain.valueOf("vc.sso", null);
      VcStandIn vc = new VcStandIn("vc-guid", "https://vc1.example/sdk", domain);
      SamlToken token = SignedSamlToken.issue("t1", new PrincipalId("user", "vc.sso"), List.of(),
            new Date(), new Date(System.currentTimeMillis() + 600_000), false, false, null,
            KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
      AuthSessionUtil.setSsoToken(domain, token);
      ((LinkedVcGroupRegistryImpl) VimSessionUtil.getLinkedVcGroupRegistry())
            .register(new LinkedVcGroup(vc), false);

      // Lookups by guid, directly or through the current client id, return the registered VC; an
      // unknown guid or a null client id gives null.
      assertSame(vc, VimSessionUtil.getService("vc-guid"));
      assertSame(vc, VimSessionUtil.getServiceByClientId("vc-guid", SessionUtil.getClientId(null)));
      assertNull(VimSessionUtil.getService("other-guid"));
      assertNull(VimSessionUtil.getServiceByClientId("vc-guid", null));
      // getToken returns the very token stored for the VC's domain.
      assertSame(token, VimSessionUtil.getToken("vc-guid"));
   }
}
