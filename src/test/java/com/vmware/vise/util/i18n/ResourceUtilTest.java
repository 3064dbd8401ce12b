/*
 * Tests ResourceUtil's locale choice and message lookup against Spring mock requests. Methods
 * without a request argument read the request that RequestContextHolder binds to the current
 * thread, so tests bind one through bind and the AfterEach hook resets it. The locale comes from a
 * "locale" query parameter, then the session attribute APPLICATION_LOCALE_KEY, then the request's
 * preferred locale, and messages come from the testmessages bundle for that locale.
 */
package com.vmware.vise.util.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class ResourceUtilTest {

   private static final String BUNDLE = "com.vmware.vise.util.i18n.testmessages";
   private static final Locale DE = new Locale("de", "DE");

   @AfterEach
   void unbindRequest() {
      RequestContextHolder.resetRequestAttributes();
   }

   /**
    * Binds the request to the current thread and returns it, so a test can chain getSession onto
    * the call.
    */
   private static MockHttpServletRequest bind(MockHttpServletRequest request) {
      RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
      return request;
   }

   @Test
   void getStringReadsTheBundleOfTheSessionLocale() {
      bind(new MockHttpServletRequest()).getSession()
            .setAttribute(ResourceUtil.APPLICATION_LOCALE_KEY, DE);
      assertEquals("Hallo {0}", ResourceUtil.getString("greeting", BUNDLE));
      // The plain lookup returns the pattern unformatted; with arguments {0} is replaced, giving
      // "Hallo Welt".
      assertEquals("Hallo Welt",
            ResourceUtil.getString("greeting", BUNDLE, new String[] {"Welt"}, null));
      assertEquals("Hallo {0}",
            ResourceUtil.getString("greeting", BUNDLE, getClass().getClassLoader()));
      // An unknown key yields null rather than an exception.
      assertNull(ResourceUtil.getString("missing", BUNDLE));

      // A new session without a locale reads the default bundle.
      bind(new MockHttpServletRequest());
      assertEquals("Hello {0}", ResourceUtil.getString("greeting", BUNDLE));
   }

   @Test
   void getLocalePrefersQueryParameterThenSessionThenRequest() {
      MockHttpServletRequest request = new MockHttpServletRequest();
      request.addPreferredLocale(Locale.FRANCE);
      assertEquals(Locale.FRANCE, ResourceUtil.getLocale(request));

      request.getSession().setAttribute(ResourceUtil.APPLICATION_LOCALE_KEY, Locale.ITALY);
      assertEquals(Locale.ITALY, ResourceUtil.getLocale(request));

      // The query parameter outranks the session attribute, and the hyphen and underscore forms
      // both parse to de_DE.
      request.setParameter("locale", "de-DE");
      assertEquals(DE, ResourceUtil.getLocale(request));
      request.setParameter("locale", "de_DE");
      assertEquals(DE, ResourceUtil.getLocale(request));

      // No request is bound in this test, so the no-argument form falls back to DEFAULT_LOCALE.
      assertEquals(ResourceUtil.DEFAULT_LOCALE, ResourceUtil.getLocale());
   }

   @Test
   void extractAndSaveLocaleKeepsTheLocaleInTheSession() {
      MockHttpServletRequest request = new MockHttpServletRequest();
      request.setParameter("locale", "de_DE");
      // The parsed parameter is stored in the session, so a later request sharing that session
      // gets de_DE although it prefers French and has no parameter.
      ResourceUtil.extractAndSaveLocale(request);

      MockHttpServletRequest next = new MockHttpServletRequest();
      next.setSession(request.getSession());
      next.addPreferredLocale(Locale.FRANCE);
      assertEquals(DE, ResourceUtil.getLocale(next));
      bind(next);
      assertEquals(DE, ResourceUtil.getLocale());
   }

   @Test
   void getVerifiedAppLocaleMatchesTheShippedManifest() {
      MockServletContext context = new MockServletContext("classpath:META-INF/resources");
      // Requested locale to expected result: en_US stays, en_GB maps to en_US, and de_DE, which is
      // not matched, falls back to DEFAULT_LOCALE.
      Map<Locale, Locale> expected = Map.of(Locale.US, Locale.US, Locale.UK, Locale.US,
            DE, ResourceUtil.DEFAULT_LOCALE);
      expected.forEach((requested, verified) -> {
         MockHttpServletRequest request = new MockHttpServletRequest(context);
         request.addPreferredLocale(requested);
         assertEquals(verified, ResourceUtil.getVerifiedAppLocale(request), requested.toString());
      });
   }

   @Test
   void getVerifiedAppLocaleMatchesTheLangAttribute() throws Exception {
      // The parsed manifest is cached for the class's life; clear it to read another manifest.
      Field cacheField = ResourceUtil.class.getDeclaredField("cachedDoc");
      cacheField.setAccessible(true);
      // The field is static, hence get(null); clearing it before and after the check makes this
      // test and later ones each parse their own manifest.
      AtomicReference<?> cache = (AtomicReference<?>) cacheField.get(null);
      cache.set(null);
      try {
         MockHttpServletRequest request =
               new MockHttpServletRequest(new MockServletContext("classpath:langmanifest"));
         request.addPreferredLocale(new Locale("nb", "NO"));
         // A request for nb_NO is expected to resolve to no_NO from this manifest.
         assertEquals(new Locale("no", "NO"), ResourceUtil.getVerifiedAppLocale(request));
      } finally {
         cache.set(null);
      }
   }

   @Test
   void localizeStringSubstitutesKeys() throws ParseException {
      MessageLocalizer localizer = key -> key.equals("x") ? "X" : null;
      // Trace: "a" stays, ${x} becomes "X", "b" stays, ${y} gets null from the localizer and is
      // dropped, and "-c" stays, giving "aXb-c".
      assertEquals("aXb-c", ResourceUtil.localizeString("a${x}b${y}-c", localizer));
      String plain = "no keys";
      // A string without keys comes back as the same instance, not a copy.
      assertSame(plain, ResourceUtil.localizeString(plain, localizer));
      assertEquals("${x}", ResourceUtil.wrapIntoLocalizableTags("x"));
   }

   @Test
   void localizeStringRejectsEmptyAndUnterminatedKeys() {
      MessageLocalizer localizer = key -> "X";
      // The error offset points at the "$" of the faulty key: 1 for the empty key in "a${}", 4 for
      // the unterminated second key in "${x}${y".
      assertEquals(1, assertThrows(ParseException.class,
            () -> ResourceUtil.localizeString("a${}", localizer)).getErrorOffset());
      assertEquals(4, assertThrows(ParseException.class,
            () -> ResourceUtil.localizeString("${x}${y", localizer)).getErrorOffset());
   }

   @Test
   void parseLocaleAcceptsUnderscoreAndHyphen() {
      assertEquals(DE, ResourceUtil.parseLocale("de_DE"));
      assertEquals(DE, ResourceUtil.parseLocale("de-DE"));
      assertEquals(new Locale("de"), ResourceUtil.parseLocale("de"));
   }
}
