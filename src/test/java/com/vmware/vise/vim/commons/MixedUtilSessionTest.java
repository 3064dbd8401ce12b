/*
 * Tests the MixedUtil methods that depend on the current session's linked VC group registry: the
 * authentication check, finding a VC's custom fields manager from a managed object reference, and
 * turning a connection error that names a registered VC into a PeerVcConnectionError. Each test
 * starts a session through newSession, registers a group holding _vc and calls MixedUtil
 * statically; the AfterEach hook unbinds the request.
 */
package com.vmware.vise.vim.commons;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.extensions.impl.LinkedVcGroupRegistryImpl;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.PeerVcConnectionError;

import java.io.IOException;
import java.net.SocketException;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import standin.SignedSamlToken;
import standin.VcStandIn;

class MixedUtilSessionTest {

   private static final String URL = "https://vc1.example:443/sdk";

   /**
    * The VC has guid "vc-guid", the URL above and the local SSO domain; references and error
    * messages in the tests are matched against these values.
    */
   private final VcStandIn _vc = new VcStandIn("vc-guid", URL, SsoDomain.getLocal());

   @AfterEach
   void unbind() {
      RequestContextHolder.resetRequestAttributes();
   }

   /**
    * Binds a fresh request, hence a fresh session, and sets the "login" flag, without which
    * getLinkedVcGroupRegistry throws NotAuthenticatedError; the cast exposes register.
    */
   private static LinkedVcGroupRegistryImpl newSession() {
      RequestContextHolder.setRequestAttributes(
            new ServletRequestAttributes(new MockHttpServletRequest()));
      SessionUtil.setData("login", true);
      return (LinkedVcGroupRegistryImpl) VimSessionUtil.getLinkedVcGroupRegistry();
   }

   @Test
   void authenticatedByALocalTokenOrAStartupGroup() throws Exception {
      assertThrows(NotAuthenticatedError.class, MixedUtil::throwIfSessionNotAuthenticated);
      LinkedVcGroupRegistryImpl registry = newSession();
      // A group registered with false does not authenticate the session; one registered with true
      // does.
      registry.register(new LinkedVcGroup(_vc), false);
      assertThrows(NotAuthenticatedError.class, MixedUtil::throwIfSessionNotAuthenticated);
      registry.register(new LinkedVcGroup(_vc), true);
      MixedUtil.throwIfSessionNotAuthenticated();

      // A new session authenticates instead through an SSO token for the local domain, valid for
      // ten minutes (600,000 ms) and signed with a fresh RSA key.
      newSession();
      AuthSessionUtil.setSsoToken(SsoDomain.getLocal(), SignedSamlToken.issue("t1",
            new PrincipalId("user", "local"), List.of(), new Date(),
            new Date(System.currentTimeMillis() + 600_000), false, false, null,
            KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate()));
      MixedUtil.throwIfSessionNotAuthenticated();
   }

   @Test
   void findsTheCustomFieldsManagerOfTheReferencedVc() {
      newSession().register(new LinkedVcGroup(_vc), false);
      ManagedObjectReference ref = new ManagedObjectReference("Folder", "group-d1");
      // The server guid decides which registered VC is asked; a guid with no registered VC gives
      // null.
      ref.setServerGuid("vc-guid");
      assertSame(_vc.getManagedObject(_vc.getServiceInstanceContent().customFieldsManager),
            MixedUtil.getCustomFieldManager(ref));
      ref.setServerGuid("other-guid");
      assertNull(MixedUtil.getCustomFieldManager(ref));
   }

   @Test
   void aConnectionErrorNamingAVcBecomesAPeerError() {
      newSession().register(new LinkedVcGroup(_vc), false);
      SocketException refused = new SocketException("Connection refused: " + URL);
      // A SocketException whose message contains a registered VC's URL becomes a
      // PeerVcConnectionError that keeps the URL in its message and the original as cause.
      PeerVcConnectionError error = (PeerVcConnectionError) MixedUtil.getVimException(refused);
      assertTrue(error.getMessage().contains(URL));
      assertSame(refused, error.getCause());

      SocketException elsewhere = new SocketException("Connection refused: https://vc2.example");
      IOException notSocket = new IOException("Connection refused: " + URL);
      // A URL of no registered VC, or an IOException that is not a SocketException, comes back
      // unchanged.
      assertSame(elsewhere, MixedUtil.getVimException(elsewhere));
      assertSame(notSocket, MixedUtil.getVimException(notSocket));
   }
}
