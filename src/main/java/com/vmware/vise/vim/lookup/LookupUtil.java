package com.vmware.vise.vim.lookup;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.sso.tokenmgmt.SsoDomainFinder;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vise.util.Optional;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.lookup.impl.LookupServiceLocator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility functions for vCenter Lookup Service.
 */
public class LookupUtil {

   private static final Log _logger = LogFactory.getLog(LookupUtil.class);

   /**
    * Predefined VMware product IDs.
    */
   public static final String PRODUCT_CIS = "com.vmware.cis";
   /**
    * Product ids pair with the type ids below to form ServiceRegistration.ServiceType values.
    */
   public static final String PRODUCT_SMS = "com.vmware.vim.sms";
   public static final String PRODUCT_PBM = "com.vmware.vim.pbm";

   /**
    * Predefined VMware specific service types.
    */
   public static final String TYPE_VCENTER = "vcenterserver";
   public static final String TYPE_IS = "cs.inventory";
   public static final String TYPE_LICENSE = "cs.license";
   public static final String TYPE_SSO = "cs.identity";

   // PBM
   public static final String TYPE_SMS = "sms";
   public static final String TYPE_SCA = "sca"; // Storage Capability Agent

   /**
    * The name of the capability service using which we get the SSO domain trust
    * information, for the target vCenter.
    */
   public static final String CAPABILITY_NAME__VC_TRUSTS = "VC-trusts";

   /**
    * The following is the type used to search for vSphere client service
    * registrations (one registration per solution user set up for the
    * vSphere Client).
    */
   public static final String TYPE_H5C = "vsphereui";

   /**
    * Service attribute key read by getServiceHostId.
    */
   public static final String HOST_ID_ATTRIBUTE_KEY =
      "com.vmware.cis.cm.HostId";

   /** Key to the common, authoritative URL for a VMware product */
   public static final String CIS_COMMON_EP_URL = "cis.common.ep.localurl";

   public static final String VAPI_JSON_HTTPS_PROTOCOL = "vapi.json.https";

   public static final String VAPI_JSON_HTTP_PROTOCOL  = "vapi.json.http";

   /**
    * Only static members; not meant to be instantiated.
    */
   private LookupUtil() {
      // Do nothing
   }

   /**
    * SRS Service. The product id has the same value as PRODUCT_CIS.
    */
   public static final String SRS_SERVICE_PRODUCT_ID = "com.vmware.cis";
   public static final String SRS_SERVICE_TYPE_ID = "cs.perfcharts";
   public static final String SRS_ENTRY_ENDPOINT_PROTOCOL = "http";
   public static final String SRS_ENTRY_ENDPOINT_TYPE_ID
      = "com.vmware.perfcharts.entry.url";

   /**
    * SCA Service
    */
   public static final String SCA_VMOMI_PROTOCOL = "vmomi";
   public static final String SCA_ENDPOINT_TYPE_ID = "com.vmware.cis.sca";

   /**
    * Predefined vCenter service type.
    */
   public static final ServiceRegistration.ServiceType VCENTER
         = new ServiceRegistration.ServiceType(PRODUCT_CIS, TYPE_VCENTER);

   /**
    * Predefined SSO service type.
    */
   public static final ServiceRegistration.ServiceType SSO
         = new ServiceRegistration.ServiceType(PRODUCT_CIS, TYPE_SSO);

   /**
    * Predefined License service type.
    */
   public static final ServiceRegistration.ServiceType LICENSE
         = new ServiceRegistration.ServiceType(PRODUCT_CIS, TYPE_LICENSE);

   /**
    * Predefined IS service type.
    */
   public static final ServiceRegistration.ServiceType IS
         = new ServiceRegistration.ServiceType(PRODUCT_CIS, TYPE_IS);

   /**
    * Predefined PBM service type.
    */
   public static final ServiceRegistration.ServiceType SMS
         = new ServiceRegistration.ServiceType(PRODUCT_SMS, TYPE_SMS);

   /**
    * Predefined H5C service type.
    */
   public static final ServiceRegistration.ServiceType H5C
         = new ServiceRegistration.ServiceType(PRODUCT_CIS, TYPE_H5C);
   /**
    * Known Service Attributes
    */
   public static final String LS_SERVICE_ATTR__DOMAIN_ID = "domainId";
   /**
    * Attribute keys read from vCenter registrations by getSsoDomainData; the domain id is required
    * and the name is optional.
    */
   public static final String LS_SERVICE_ATTR__DOMAIN_NAME = "domainName";
   public static final String LS_SERVICE_ATTR__DOMAIN_TYPE = "domainType";

   /**
    * Finds services registered in lookup service according to the given {@code
    * serviceType}.
    *
    * @param lsProxy
    *           proxy stub for the lookup service
    * @param serviceType
    *           Service type
    * @return The matching service registration info.
    */
   public static ServiceRegistration.Info[] find(
         @Nonnull LookupService lsProxy,
         @Nonnull ServiceRegistration.ServiceType serviceType) {
      // A null endpoint type means the filter matches on service type alone.
      return find(lsProxy, serviceType, null);
   }

   /**
    * Finds services registered in lookup service according to the given
    * {@code serviceType} and {@code endpointType}.
    *
    * @param lsProxy
    *           proxy stub for the lookup service
    * @param serviceType
    *           Service type
    * @param endpointType
    *           Endpoint type
    * @return The matching service registration info.
    */
   public static ServiceRegistration.Info[] find(
         @Nonnull LookupService lsProxy,
         @Nonnull ServiceRegistration.ServiceType serviceType,
         @Nullable ServiceRegistration.EndpointType endpointType) {
      // Only serviceType is validated. A null lsProxy fails with NullPointerException at the
      // lookup call.
      Validate.notNull(serviceType);
      if (_logger.isDebugEnabled()) {
         _logger.debug("Fetching services from LookupService of type "
               + serviceType.getType());
      }
      ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
      filter.setServiceType(serviceType);
      if (endpointType != null) {
         filter.setEndpointType(endpointType);
      }
      // Registrations from every SSO domain are returned, not just the local one. Callers needing
      // one domain must filter the result, for example with getSsoDomain.
      filter.setSearchAllSsoDomains(true);
      ServiceRegistration.Info[] infos = lsProxy.getServiceRegistrationInfos(
            filter);
      if (_logger.isDebugEnabled()) {
         _logger.debug("Fetched services from LookupService of type "
               + serviceType.getType());
      }
      return infos;
   }

   /**
    * Returns the endpoint info matching the given endpointType.
    *
    * @param serviceInfo
    *           The service registration info
    * @param endpointType
    *           Protocol type
    * @return The endpoint info or {@code null} if not found
    */
   public static ServiceRegistration.Endpoint getEndpoint(
         @Nonnull ServiceRegistration.Info serviceInfo,
         @Nonnull String endpointType) {
      // A registration without endpoints yields null rather than an exception, just like a
      // registration with no match.
      ServiceRegistration.Endpoint[] endpoints = serviceInfo.getServiceEndpoints();
      if (endpoints == null) {
         return null;
      }

      for (ServiceRegistration.Endpoint endpoint : endpoints) {
         // Exact, case-sensitive match on the endpoint type string. The first match in array order
         // wins when several endpoints share a type.
         if (endpointType.equals(endpoint.getEndpointType().getType())) {
            return endpoint;
         }
      }
      return null;
   }

   /**
    * Returns the HostId of the given service.
    */
   public static String getServiceHostId(ServiceRegistration.Info serviceInfo) {
      return getServiceAttribute(serviceInfo, HOST_ID_ATTRIBUTE_KEY);
   }

   /**
    * Returns the value of the matching attribute.
    */
   public static String getServiceAttribute(
         ServiceRegistration.Info serviceInfo, String attributeKey) {
      // A null serviceInfo or missing attributes yields null. Entries whose key matches but whose
      // value is null are skipped, so the first non-null value for the key is returned.
      if (serviceInfo != null && serviceInfo.getServiceAttributes() != null) {
         for (ServiceRegistration.Attribute attrib :
            serviceInfo.getServiceAttributes()) {
            if (attributeKey.equals(attrib.getKey())
                  && attrib.getValue() != null) {
               return attrib.getValue();
            }
         }
      }
      return null;
   }

   /**
    * Gets the local LDU Guid
    *
    * @param ls Lookup Service handler
    * @return the local LDU Guid, or <code>null</code> if no locator is
    *         available
    */
   public static String getLocalHostLduGuid(LookupService ls) {
      String localLduGuid = null;
      // Without a locator, the LDU guid cannot be determined and null is returned.
      final LookupServiceLocator locator = ls.getLocator();
      if (locator != null) {
         localLduGuid = locator.getLocalHostLduGuid();
      }
      return localLduGuid;
   }

   /**
    * Gets the CM host ID of the local host where this Lookup Service
    * instance is running.
    *
    * @param ls Lookup Service handler
    * @return the CM host ID of the local host, or <code>null</code> if
    *         cannot be retrieved
    */
   public static String getLocalHostId(LookupService ls) {
      final LookupServiceLocator locator = ls.getLocator();
      if (locator != null) {
         return locator.getLocalHostId();
      }
      return null;
   }

   /**
    * @return Returns the SSO domain data for the vCenter service identified by
    *         the provided {@code vcenterServiceInfo}.
    */
   static Optional<SsoDomainFinder.SsoDomainData> getSsoDomainData(
         @Nonnull ServiceRegistration.Info vcenterServiceInfo) {
      Validate.notNull(vcenterServiceInfo);

      final String id = getServiceAttribute(vcenterServiceInfo,
            LS_SERVICE_ATTR__DOMAIN_ID);
      // Without a domain id there is no SSO domain data. The name may still be null and is passed
      // through as such.
      if (id == null) {
         return Optional.empty();
      }

      final String name = getServiceAttribute(vcenterServiceInfo,
            LS_SERVICE_ATTR__DOMAIN_NAME);
      return Optional.of(new SsoDomainFinder.SsoDomainData(id, name));
   }

   /**
    * @return Returns the SSO domain for the vCenter service identified by
    *         {@code vcenterServiceInfo}.
    */
   public static Optional<SsoDomain> getSsoDomain(
         @Nonnull ServiceRegistration.Info vcenterServiceInfo) {
      // Empty when the registration lacks a domain id; otherwise the domain is built from the id
      // and the possibly null name.
      final SsoDomainFinder.SsoDomainData ssoDomainData = getSsoDomainData(vcenterServiceInfo)
            .orElse(null);
      if (ssoDomainData == null) {
         return Optional.empty();
      }
      return Optional.of(
            SsoDomain.valueOf(ssoDomainData.getId(), ssoDomainData.getName()));
   }

   /**
    * @param capabilityServiceDataString comes from a service info property that specifies
    *                                    its capabilities
    * @return the capabilities of a service as a set of strings, as specified in the
    *         service info property.
    */
   @Nonnull
   public static Set<String> parseCapabilities(@Nullable String capabilityServiceDataString) {
      // A null input is treated as no capabilities rather than an error.
      if (capabilityServiceDataString == null) {
         return Collections.emptySet();
      }

      // Pieces are not trimmed and duplicates collapse in the set. For example, "a,,b, b" gives
      // {"a", "b", " b"} and logs one warning for the empty piece. String.split drops trailing
      // empty pieces, so "a,b," logs nothing.
      final String[] capabilityDataArray = capabilityServiceDataString.split(",");
      final Set<String> capabilities  = new HashSet<>(capabilityDataArray.length);
      for (String capabilityData: capabilityDataArray) {
         if (StringUtil.isNullOrWhitespace(capabilityData)) {
            _logger.warn("Found an empty capability: " + capabilityServiceDataString);
            continue;
         }

         capabilities.add(capabilityData);
      }

      // When nothing usable was found, for instance with input "", the immutable empty set is
      // returned; otherwise a mutable HashSet is returned.
      if (capabilities.isEmpty()) {
         return Collections.emptySet();
      }
      return capabilities;
   }
}
