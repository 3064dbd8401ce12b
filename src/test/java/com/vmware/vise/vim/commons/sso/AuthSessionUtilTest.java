/*
 * Checks that AuthSessionUtil keeps SSO tokens, keyed by SSO domain, and an SSO token private key
 * in the HTTP session bound to the current thread. It also checks that the accessors by current
 * request, by HttpSession and by client id all reach the same storage. Each test binds a mock
 * request through RequestContextHolder before any call, and unbind clears it after each test so no
 * session carries over between tests.
 */
package com.vmware.vise.vim.commons.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.util.session.SessionUtil;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import standin.SignedSamlToken;

class AuthSessionUtilTest {

   /**
    * A domain other than SsoDomain.getLocal(), so a lookup for the local domain can be shown to
    * miss.
    */
   private static final SsoDomain DOMAIN = SsoDomain.valueOf("vc.sso", null);

   @AfterEach
   void unbind() {
      RequestContextHolder.resetRequestAttributes();
   }

   /**
    * getSession() creates the session on the bound mock request, and the no-argument accessors of
    * AuthSessionUtil reach that session through RequestContextHolder.
    */
   private static HttpSession bindRequest() {
      MockHttpServletRequest request = new MockHttpServletRequest();
      RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
      return request.getSession();
   }

   private static PrivateKey newKey() throws Exception {
      return KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
   }

   /**
    * The token is issued for the domain's id to a principal of that domain, valid from now for
    * 600_000 ms (ten minutes), and signed with a new RSA key.
    */
   private static SamlToken issue(SsoDomain domain) throws Exception {
      return SignedSamlToken.issue(domain.getId(), new PrincipalId("user", domain.getId()), List.of(),
            new Date(), new Date(System.currentTimeMillis() + 600_000), false, false, null,
            newKey());
   }

   @Test
   void storesOneTokenPerSsoDomain() throws Exception {
      HttpSession session = bindRequest();
      assertTrue(AuthSessionUtil.getAllSsoTokens().isEmpty());
      SamlToken token = issue(DOMAIN);
      AuthSessionUtil.setSsoToken(DOMAIN, token);
      // The client id of this session; the String overloads below use it to find the same session.
      String clientId = SessionUtil.getClientId(session);
      assertSame(token, AuthSessionUtil.getSsoToken(DOMAIN));
      assertSame(token, AuthSessionUtil.getSsoToken(DOMAIN, session));
      assertSame(token, AuthSessionUtil.getSsoToken(DOMAIN, clientId));
      assertNull(AuthSessionUtil.getSsoToken(SsoDomain.getLocal()));
      assertEquals(Map.of(DOMAIN, token), AuthSessionUtil.getAllSsoTokens());
      // A null client id is rejected with IllegalArgumentException rather than treated as a miss.
      assertThrows(IllegalArgumentException.class,
            () -> AuthSessionUtil.getSsoToken(DOMAIN, (String) null));

      SamlToken local = issue(SsoDomain.getLocal());
      // The overload taking only a token and a client id leaves this token alone in the session,
      // under the local domain: the DOMAIN entry is gone afterwards, and the no-argument
      // getSsoToken returns it.
      AuthSessionUtil.setSsoToken(local, clientId);
      assertSame(local, AuthSessionUtil.getSsoToken());
      assertNull(AuthSessionUtil.getSsoToken(DOMAIN));
      assertEquals(Map.of(SsoDomain.getLocal(), local), AuthSessionUtil.getAllSsoTokens(clientId));
   }

   @Test
   void storesThePrivateKey() throws Exception {
      PrivateKey key = newKey();
      HttpSession session = bindRequest();
      AuthSessionUtil.setSsoTokenPrivateKey(key);
      String clientId = SessionUtil.getClientId(session);
      assertSame(key, AuthSessionUtil.getSsoTokenPrivateKey(clientId));
      PrivateKey other = newKey();
      // Setting by client id and then by session each replaces the key that every other accessor
      // of the same session returns.
      AuthSessionUtil.setSsoTokenPrivateKey(other, clientId);
      assertSame(other, AuthSessionUtil.getSsoTokenPrivateKey());
      AuthSessionUtil.setSsoTokenPrivateKey(key, session);
      assertSame(key, AuthSessionUtil.getSsoTokenPrivateKey(session));
   }
}
