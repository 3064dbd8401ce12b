/*
 * Checks the static helpers of LookupUtil over lookup service registration Info records: filtering
 * by service type and by endpoint type, picking an endpoint, reading attributes, local host data,
 * the SSO domain and capability parsing. The info and endpoint helpers build the records directly,
 * and ls serves them as a lookup service would.
 */
package com.vmware.vise.vim.lookup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.binding.lookup.ServiceRegistration.Attribute;
import com.vmware.vim.binding.lookup.ServiceRegistration.Endpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration.EndpointType;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;
import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;

import java.net.URI;
import java.util.Set;

import org.junit.jupiter.api.Test;

import standin.LookupStandIn;

class LookupUtilTest {

   /**
    * With no attributes given, the varargs array is empty, not null.
    */
   private static Info info(ServiceType type, Endpoint[] endpoints, Attribute... attributes) {
      Info info = new Info();
      info.setServiceType(type);
      info.setServiceEndpoints(endpoints);
      info.setServiceAttributes(attributes);
      return info;
   }

   private static Endpoint endpoint(String url, String type) {
      // The protocol is always "vmomi" and no SSL trust is given; only the URL and the endpoint
      // type vary.
      return new Endpoint(URI.create(url), new EndpointType("vmomi", type), null);
   }

   @Test
   void findsByServiceTypeAndByEndpointType() {
      Info vc = info(LookupUtil.VCENTER, new Endpoint[] {endpoint("https://vc/sdk", "com.vmware.vim")});
      Info h5c = info(LookupUtil.H5C, null);
      Info sms = info(LookupUtil.SMS, null);
      // The two nulls are the local host id and LDU guid, the values read in
      // localHostDataComesFromTheLocator; the three registrations follow.
      LookupStandIn ls = new LookupStandIn("https://ls/sdk", null, null, vc, h5c, sms);

      assertArrayEquals(new Info[] {vc}, LookupUtil.find(ls, LookupUtil.VCENTER));
      assertArrayEquals(new Info[] {h5c}, LookupUtil.find(ls, LookupUtil.H5C));
      // With an endpoint type added, only registrations having an endpoint with that protocol and
      // type remain; a type no endpoint has gives an empty array, not null.
      assertArrayEquals(new Info[] {vc}, LookupUtil.find(ls, LookupUtil.VCENTER,
            new EndpointType("vmomi", "com.vmware.vim")));
      assertEquals(0, LookupUtil.find(ls, LookupUtil.VCENTER,
            new EndpointType("vmomi", "com.vmware.cis.inventory")).length);
   }

   @Test
   void getEndpointReturnsTheFirstMatchOrNull() {
      Endpoint first = endpoint("https://a/sdk", "com.vmware.vim");
      // A mismatched endpoint comes first, then two matches; the first match in array order is
      // returned.
      Info vc = info(null, new Endpoint[] {endpoint("https://b/is", "other"), first,
            endpoint("https://c/sdk", "com.vmware.vim")});
      assertSame(first, LookupUtil.getEndpoint(vc, "com.vmware.vim"));
      // The type comparison is case-sensitive, since a type that differs only in case finds
      // nothing; a null endpoint array gives null.
      assertNull(LookupUtil.getEndpoint(vc, "com.vmware.VIM"));
      assertNull(LookupUtil.getEndpoint(info(null, null), "com.vmware.vim"));
   }

   @Test
   void attributesSkipNullValues() {
      // The attributes are an unrelated key, the host id key with a null value, then two host id
      // values; the null one is skipped and the first non-null one, "host-1", is returned.
      Info vc = info(null, null, new Attribute("other", "x"),
            new Attribute(LookupUtil.HOST_ID_ATTRIBUTE_KEY, null),
            new Attribute(LookupUtil.HOST_ID_ATTRIBUTE_KEY, "host-1"),
            new Attribute(LookupUtil.HOST_ID_ATTRIBUTE_KEY, "host-2"));
      assertEquals("host-1", LookupUtil.getServiceHostId(vc));
      assertNull(LookupUtil.getServiceHostId(info(null, null)));
   }

   @Test
   void localHostDataComesFromTheLocator() {
      LookupStandIn ls = new LookupStandIn(null, "host-1", "ldu-1");
      assertEquals("host-1", LookupUtil.getLocalHostId(ls));
      assertEquals("ldu-1", LookupUtil.getLocalHostLduGuid(ls));
      // When the locator values are null, both reads return null.
      LookupStandIn noLocator = new LookupStandIn(null, null, null);
      assertNull(LookupUtil.getLocalHostId(noLocator));
      assertNull(LookupUtil.getLocalHostLduGuid(noLocator));
   }

   @Test
   void ssoDomainNeedsADomainId() {
      // The domain's id and name come from the two registration attributes; with neither attribute
      // present the Optional is empty.
      SsoDomain domain = LookupUtil.getSsoDomain(info(null, null,
            new Attribute(LookupUtil.LS_SERVICE_ATTR__DOMAIN_NAME, "Remote"),
            new Attribute(LookupUtil.LS_SERVICE_ATTR__DOMAIN_ID, "remote.id"))).get();
      assertEquals("remote.id", domain.getId());
      assertEquals("Remote", domain.getName());
      assertFalse(LookupUtil.getSsoDomain(info(null, null)).isPresent());
   }

   @Test
   void parseCapabilitiesSkipsEmptyPieces() {
      // Splitting "a,,b, b, ,VC-trusts" on commas gives "a", "", "b", " b", " ", "VC-trusts". The
      // empty and blank pieces are dropped, but " b" keeps its leading space, so pieces are not
      // trimmed; the last piece matches CAPABILITY_NAME__VC_TRUSTS.
      assertEquals(Set.of("a", "b", " b", LookupUtil.CAPABILITY_NAME__VC_TRUSTS),
            LookupUtil.parseCapabilities("a,,b, b, ,VC-trusts"));
      // A null string gives an empty set rather than null.
      assertEquals(Set.of(), LookupUtil.parseCapabilities(null));
   }
}
