/*
 * Checks the values BuildProperties reads from the build properties on the test classpath: not the
 * H5 client, the XSRF cookie and header names, a release build, and the client version.
 */
package com.vmware.vise.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BuildPropertiesTest {

   @Test
   void readsTheShippedBuildProperties() {
      assertFalse(BuildProperties.isH5Client());
      assertEquals("XSRF-TOKEN", BuildProperties.getXsrfCookieName());
      assertEquals("X-XSRF-TOKEN", BuildProperties.getXsrfHeaderName());
      assertTrue(BuildProperties.isReleaseBuild());
      // The version is compared through its toString form.
      assertEquals("1.0.0-SNAPSHOT", BuildProperties.getClientVersion().toString());
   }
}
