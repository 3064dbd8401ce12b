/*
 * Tests MixedUtil's session-free helpers: converting exceptions into VMODL faults, building
 * composite exceptions, escaping entity names and inspecting local network addresses. Most checks
 * use assertSame, so whether a method returns its input, unwraps it or wraps it in a new object is
 * part of what is tested.
 */
package com.vmware.vise.vim.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

class MixedUtilTest {

   private final IllegalStateException _plain = new IllegalStateException("boom");
   private final MethodFault _fault = new MethodFault("m");

   @Test
   void faultConversions() {
      // A plain exception is wrapped in a new MethodFault that copies its message and keeps it as
      // cause; a MethodFault is returned as is.
      MethodFault wrapped = MixedUtil.getMethodFault(_plain);
      assertEquals("boom", wrapped.getMessage());
      assertSame(_plain, wrapped.getCause());
      assertSame(_fault, MixedUtil.getMethodFault(_fault));
      RuntimeFault runtimeFault = new RuntimeFault("r");
      // For an InvocationTargetException the resulting fault carries the wrapped RuntimeFault as
      // its fault cause.
      assertSame(runtimeFault,
            MixedUtil.getMethodFault(new InvocationTargetException(runtimeFault)).getFaultCause());

      // getVimException unwraps an InvocationTargetException and returns its target, fault or not;
      // a NotAuthenticatedError is found inside a RuntimeException, while an AssertionError comes
      // back wrapped, with itself as cause.
      assertSame(_fault, MixedUtil.getVimException(new InvocationTargetException(_fault)));
      assertSame(_plain, MixedUtil.getVimException(new InvocationTargetException(_plain)));
      NotAuthenticatedError notAuthenticated = new NotAuthenticatedError();
      assertSame(notAuthenticated, MixedUtil.getVimException(new RuntimeException(notAuthenticated)));
      AssertionError error = new AssertionError();
      assertSame(error, MixedUtil.getVimException(error).getCause());

      RuntimeFault fromException = MixedUtil.getRuntimeFault(_plain);
      assertEquals("boom", fromException.getMessage());
      assertSame(_plain, fromException.getFaultCause());
      assertEquals("text", MixedUtil.getRuntimeFault("text").getMessage());
   }

   @Test
   void compositeExceptions() {
      // An empty list gives null; otherwise faults are kept as they are and other exceptions are
      // wrapped, with the original as cause.
      assertNull(MixedUtil.constructCompositeException(List.of()));
      Exception[] built = MixedUtil.constructCompositeException(List.of(_fault, _plain)).getExceptions();
      assertSame(_fault, built[0]);
      assertSame(_plain, built[1].getCause());
      // Inner exceptions of a composite main are kept as they are; added ones become faults.
      CompositeException main = new CompositeException(List.of(_plain));
      Exception[] added = MixedUtil.addToCompositeException(main, List.of(_plain)).getExceptions();
      assertSame(_plain, added[0]);
      assertSame(_plain, added[1].getCause());
      // A main exception that is not composite becomes the first element of a new composite.
      assertSame(_plain, MixedUtil.addToCompositeException(_plain, List.of()).getExceptions()[0]);
   }

   @Test
   void entityNameEscapingRoundTrips() {
      String name = "50% a/b\\c %2f";
      String escaped = MixedUtil.escapeVimEntityNameSpecialChars(name);
      // Trace: "%" becomes "%25", "/" becomes "%2f" and "\" becomes "%5c"; the literal "%2f" in
      // the name therefore becomes "%252f" and is not mistaken for an escaped slash on the way
      // back.
      assertEquals("50%25 a%2fb%5cc %252f", escaped);
      assertEquals(name, MixedUtil.unescapeVimEntityNameSpecialChars(escaped));
      // Unescaping also accepts upper-case hex digits.
      assertEquals("a/b\\c", MixedUtil.unescapeVimEntityNameSpecialChars("a%2Fb%5Cc"));
   }

   @Test
   void localAddresses() throws Exception {
      assertTrue(MixedUtil.isLocalhost("::1"));
      assertFalse(MixedUtil.isLocalhost("192.0.2.1"));
      // A loopback result is reported as "", and an unknown name falls back to the local host.
      assertEquals("", MixedUtil.resolveIpForHost("localhost"));
      String local = InetAddress.getLocalHost().getHostAddress();
      // The reserved .invalid name never resolves, so the expected result is the local host's
      // address, or "" when that address is a loopback one.
      assertEquals(MixedUtil.isLocalhost(local) ? "" : local,
            MixedUtil.resolveIpForHost("no-such-host.invalid"));

      List<String> plain = MixedUtil.getAllLocalIPAddresses();
      List<String> scoped = MixedUtil.getAllLocalIPAddresses(true);
      // The scoped list holds every plain address and, for each plain address with a "%" zone
      // suffix, also the form without the suffix.
      assertTrue(plain.contains("127.0.0.1") && scoped.containsAll(plain), plain.toString());
      plain.stream().filter(ip -> ip.contains("%"))
            .forEach(ip -> assertTrue(scoped.contains(ip.substring(0, ip.indexOf('%'))), ip));
   }
}
