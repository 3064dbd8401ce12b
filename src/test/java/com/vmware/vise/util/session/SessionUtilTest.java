/*
 * Tests SessionUtil's per-session data store, reached through the thread-bound request, an
 * explicit session or a client id issued for a session. Each session has its own container, found
 * by client id as well as by session. Without a bound request writes are dropped, and an
 * invalidated session loses its container.
 */
package com.vmware.vise.util.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class SessionUtilTest {

   @AfterEach
   void unbind() {
      RequestContextHolder.resetRequestAttributes();
   }

   @Test
   void storesThroughTheRequestASessionAndAClientId() {
      MockHttpServletRequest request = new MockHttpServletRequest();
      RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
      SessionUtil.setData("k", "a");
      // Passing false leaves the existing value "a" in place.
      SessionUtil.setData("k", "b", false);
      assertEquals("a", SessionUtil.getData("k"));
      SessionUtil.setData("k", "b");
      // A null session means the bound request's session, and its client id then reads and writes
      // the same container.
      String clientId = SessionUtil.getClientId(null);
      assertNotNull(clientId);
      assertEquals("b", SessionUtil.getData("k", clientId));
      SessionUtil.setData("k", "c", clientId);
      assertEquals("c", SessionUtil.getData("k", request.getSession()));
      // Removing returns the value that was held.
      assertEquals("c", SessionUtil.removeData("k", null));
      assertNull(SessionUtil.getData("k"));

      // Data written to another session stays there and is not visible through the bound request.
      MockHttpSession other = new MockHttpSession();
      SessionUtil.setData("k", "x", other);
      assertEquals("x", SessionUtil.getData("k", other));
      assertNull(SessionUtil.getData("k"));
   }

   @Test
   void outsideARequestNothingIsStoredAndUnknownClientsFail() {
      // With no request bound, setData does nothing and getData gives null, while an unknown or
      // null client id throws.
      SessionUtil.setData("k", "v");
      assertNull(SessionUtil.getData("k"));
      assertThrows(SessionDataContainerMissingException.class,
            () -> SessionUtil.getData("k", "no-such-client"));
      assertThrows(SessionDataContainerMissingException.class,
            () -> SessionUtil.setData("k", "v", (String) null));
   }

   @Test
   void invalidationRemovesTheContainer() {
      MockHttpSession session = new MockHttpSession();
      SessionUtil.setData("k", "v", session);
      String clientId = SessionUtil.getClientId(session);
      // After invalidation the client-id lookup finds no container, and the session lookup reports
      // the invalidation itself.
      session.invalidate();
      assertThrows(SessionDataContainerMissingException.class,
            () -> SessionUtil.getData("k", clientId));
      assertThrows(SessionInvalidatedException.class, () -> SessionUtil.getData("k", session));
   }
}
