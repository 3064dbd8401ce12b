/*
 * Tests PropertyUtil: loading a properties resource through a given class loader, and reading int,
 * long and boolean settings from a Properties object or a ConfigurationService. A system property
 * of the same name overrides the file, an unparsable value falls through to the next source and
 * finally to the default, and a failing service yields the default.
 */
package com.vmware.vise.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vise.util.client.configuration.ConfigurationService;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyUtilTest {

   private static final String NAME = "propertyUtilTest.value";

   @AfterEach
   void clearSystemProperty() {
      // System properties are global to the JVM, so the override is cleared after each test to
      // keep it from leaking into others.
      System.clearProperty(NAME);
   }

   @Test
   void loadsPropertiesFromAClassLoader(@TempDir Path dir) throws IOException {
      Files.writeString(dir.resolve("a.properties"), NAME + "=5\n");
      // A null parent leaves only the temporary directory visible to resource lookups;
      // try-with-resources closes the loader.
      try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL() }, null)) {
         assertEquals("5", PropertyUtil.loadProperties(loader, "a.properties").getProperty(NAME));
         // A missing resource gives null rather than an exception, while a null loader or a blank
         // name is rejected.
         assertNull(PropertyUtil.loadProperties(loader, "missing.properties"));
         assertThrows(IllegalArgumentException.class, () -> PropertyUtil.loadProperties(null, "x"));
         assertThrows(IllegalArgumentException.class, () -> PropertyUtil.loadProperties(loader, " "));
      }
   }

   @Test
   void systemPropertyWinsAndUnparsableValuesFallBack() {
      Properties file = new Properties();
      file.setProperty(NAME, "5");
      System.setProperty(NAME, "7");
      assertEquals(7, PropertyUtil.getIntProperty(file, NAME, 1));
      assertEquals(7L, PropertyUtil.getLongProperty(file, NAME, 1L));
      // Trace: the system value "abc" cannot be parsed, so the file's "5" is used; once the file
      // holds "x" too, the default 1 comes back.
      System.setProperty(NAME, "abc");
      assertEquals(5, PropertyUtil.getIntProperty(file, NAME, 1));
      assertEquals(5L, PropertyUtil.getLongProperty(file, NAME, 1L));
      file.setProperty(NAME, "x");
      assertEquals(1, PropertyUtil.getIntProperty(file, NAME, 1));
      assertEquals(1L, PropertyUtil.getLongProperty(file, NAME, 1L));
      // Neither "abc" nor "x" counts as a boolean, so the default true wins; "FALSE" is accepted
      // regardless of case.
      assertTrue(PropertyUtil.getBooleanProperty(file, NAME, true));
      file.setProperty(NAME, "FALSE");
      assertFalse(PropertyUtil.getBooleanProperty(file, NAME, true));
      System.setProperty(NAME, "true");
      assertTrue(PropertyUtil.getBooleanProperty(file, NAME, false));
   }

   @Test
   void configurationServiceValues() {
      // The service is a lambda over Map.get, so a name that is not in the map yields null.
      ConfigurationService service =
            Map.of("int", "7", "long", "3000000000", "bool", "true", "bad", "x")::get;
      assertEquals(7, PropertyUtil.getIntProperty(service, "int", 1));
      // 3000000000 exceeds Integer.MAX_VALUE (2147483647), so it is read only through the long
      // getter.
      assertEquals(3000000000L, PropertyUtil.getLongProperty(service, "long", 1L));
      assertTrue(PropertyUtil.getBooleanProperty(service, "bool", false));
      assertFalse(PropertyUtil.getBooleanProperty(service, "missing", false));
      assertFalse(PropertyUtil.getBooleanProperty(service, "bad", false));
      // A service that throws IOException on lookup makes every getter return its default.
      ConfigurationService failing = name -> {
         throw new IOException();
      };
      assertEquals(1, PropertyUtil.getIntProperty(failing, "int", 1));
      assertEquals(1L, PropertyUtil.getLongProperty(failing, "long", 1L));
      assertTrue(PropertyUtil.getBooleanProperty(failing, "bool", true));
   }
}
