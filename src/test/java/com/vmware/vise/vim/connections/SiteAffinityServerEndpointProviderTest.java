/*
 * Checks that SiteAffinityServerEndpointProvider returns its URI unchanged while the domain
 * controller system property is unset. Once the property is set, it returns the same URI with only
 * the host replaced, keeping user info, port, path, query and fragment.
 */
package com.vmware.vise.vim.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.VmAfClient;

class SiteAffinityServerEndpointProviderTest {

   @AfterEach
   void clearDomainController() {
      System.clearProperty(VmAfClient.DOMAIN_CONTROLLER_PROPERTY);
   }

   @Test
   void replacesTheHostWithTheDomainController() {
      SiteAffinityServerEndpointProvider provider = new SiteAffinityServerEndpointProvider(
            URI.create("https://user@sso:7444/sts/service?a=b#f"));
      assertEquals(URI.create("https://user@sso:7444/sts/service?a=b#f"), provider.getServerEndpoint());

      // The property is read on each getServerEndpoint call, since the same provider returns the
      // new host once it is set; the @AfterEach clears it for other tests.
      System.setProperty(VmAfClient.DOMAIN_CONTROLLER_PROPERTY, "dc.local");
      assertEquals(URI.create("https://user@dc.local:7444/sts/service?a=b#f"),
            provider.getServerEndpoint());
   }
}
