/*
 * Checks that SessionManagerContextHandler writes SignInfo on the request context only for a
 * loginByToken call on a SessionManager reference, and shows which token it signs with. The server
 * guid of the reference is mapped through the linked group registry to an SSO domain, and that
 * domain's token in the session is used; without one, the LoginSpec's token is used. The handle
 * helper builds the reference and an InvocationContext and returns whatever the handler set on a
 * fresh RequestContextImpl.
 */
package com.vmware.vise.vim.commons.vmomi.request;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.binding.sso.SessionManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.SignInfo;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.impl.LinkedVcGroupRegistryImpl;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;

import java.lang.reflect.Method;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import standin.SignedSamlToken;
import standin.VcStandIn;

class SessionManagerContextHandlerTest {

   /**
    * Gives a Method named loginByToken that is declared outside SessionManager; the handler still
    * signs for it, so it does not require the method to come from SessionManager itself.
    */
   private interface TokenLogin {
      void loginByToken();
   }

   @AfterEach
   void unbindRequest() {
      RequestContextHolder.resetRequestAttributes();
   }

   @Test
   void signsOnlyLoginByTokenOnTheSessionManager() throws Exception {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      PrivateKey key = generator.generateKeyPair().getPrivate();
      SsoDomain vcDomain = SsoDomain.valueOf("vc.domain", null);
      // Both tokens and spec.privateKey share one key, so the private key returned in SignInfo is
      // the same object whichever token is chosen.
      SamlToken vcToken = token("vc", key);
      LoginSpec spec = new LoginSpec();
      spec.token = token("spec", key);
      spec.privateKey = key;

      // A request must be bound before setSsoToken, which stores the token in that request's
      // session.
      RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
      // Registering server vc-1 with vcDomain lets the handler map guid vc-1 to vcDomain and then
      // to vcToken; register is called on the implementation type, hence the cast.
      AuthSessionUtil.setSsoToken(vcDomain, vcToken);
      ((LinkedVcGroupRegistryImpl) VimSessionUtil.getLinkedVcGroupRegistry()).register(
            new LinkedVcGroup(new VcStandIn("vc-1", "https://vc-1/sdk", vcDomain)), false);

      Method loginByToken = TokenLogin.class.getMethod("loginByToken");
      SessionManagerContextHandler handler = new SessionManagerContextHandler(spec);
      // For guid vc-1 the session holds a token of its domain, so that token signs rather than
      // spec.token.
      SignInfo known = handle(handler, "SessionManager", "vc-1", loginByToken);
      assertSame(vcToken, known.getToken());
      assertSame(key, known.getPrivateKey());
      // Without a token of the session for the server, the login spec's token signs.
      assertSame(spec.token, handle(handler, "SessionManager", "vc-2", loginByToken).getToken());

      // Either a different method on SessionManager or loginByToken on another managed object type
      // leaves no SignInfo on the context.
      assertNull(handle(handler, "SessionManager", "vc-1", SessionManager.class.getMethod("login")));
      assertNull(handle(handler, "Folder", "vc-1", loginByToken));
   }

   private static SignInfo handle(SessionManagerContextHandler handler, String type, String serverGuid,
         Method method) {
      // The managed object id is set to the type name; only the type and the server guid vary
      // between the calls.
      ManagedObjectReference ref = new ManagedObjectReference(type, type);
      ref.setServerGuid(serverGuid);
      RequestContextImpl context = new RequestContextImpl();
      handler.handle(context, new InvocationContext() {
         @Override
         public ManagedObjectReference getMoRef() {
            return ref;
         }

         @Override
         public Method getMethod() {
            return method;
         }
      });
      return context.getSignInfo();
   }

   private static SamlToken token(String id, PrivateKey key) {
      Date now = new Date();
      // The token is valid for 60_000 ms from now, and its principal's domain is unrelated to
      // vcDomain.
      return SignedSamlToken.issue(id, new PrincipalId("user", "corp.local"), List.of(), now,
            new Date(now.getTime() + 60_000), false, false, null, key);
   }
}
