/*
 * Stand-in for the lookup service (a directory server not rebuilt here): a LookupService over the
 * registrations it is given. It answers a filter for real (service type by product and type, and
 * the endpoint type when the filter sets one) and counts the queries it answers.
 */
package standin;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.lookup.impl.LookupServiceLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A lookup service over a fixed set of registrations.
 */
public class LookupStandIn implements LookupService {

   private volatile String _serviceUrl;
   private final LookupServiceLocator _locator;
   private final ServiceRegistration.Info[] _infos;
   private final AtomicInteger _queryCount = new AtomicInteger();

   /**
    * @param serviceUrl the URL of the service
    * @param hostId the local host id, or null
    * @param lduGuid the local LDU guid, or null; with no host id either, there is no locator
    * @param infos the registrations
    */
   public LookupStandIn(String serviceUrl, String hostId, String lduGuid,
         ServiceRegistration.Info... infos) {
      _serviceUrl = serviceUrl;
      _infos = infos;
      _locator = hostId == null && lduGuid == null ? null : new LookupServiceLocator() {
         @Override
         public String getLocalHostLduGuid() {
            return lduGuid;
         }

         @Override
         public String getLocalHostId() {
            return hostId;
         }
      };
   }

   /**
    * Moves the service to another URL.
    */
   public void setServiceUrl(String serviceUrl) {
      _serviceUrl = serviceUrl;
   }

   /**
    * @return how many queries the service answered
    */
   public int getQueryCount() {
      return _queryCount.get();
   }

   @Override
   public String getServiceUrl() {
      return _serviceUrl;
   }

   @Override
   public ServiceRegistration.Info[] getServiceRegistrationInfos(ServiceRegistration.Filter filter) {
      _queryCount.incrementAndGet();
      List<ServiceRegistration.Info> result = new ArrayList<>();
      for (ServiceRegistration.Info info : _infos) {
         if (filter.getServiceType() != null
               && !filter.getServiceType().equals(info.getServiceType())) {
            continue;
         }
         if (filter.getEndpointType() == null || hasEndpoint(info, filter.getEndpointType())) {
            result.add(info);
         }
      }
      return result.toArray(new ServiceRegistration.Info[0]);
   }

   private static boolean hasEndpoint(ServiceRegistration.Info info,
         ServiceRegistration.EndpointType type) {
      if (info.getServiceEndpoints() == null) {
         return false;
      }
      for (ServiceRegistration.Endpoint endpoint : info.getServiceEndpoints()) {
         ServiceRegistration.EndpointType actual = endpoint.getEndpointType();
         if ((type.getType() == null || type.getType().equals(actual.getType()))
               && (type.getProtocol() == null || type.getProtocol().equals(actual.getProtocol()))) {
            return true;
         }
      }
      return false;
   }

   @Override
   public LookupServiceLocator getLocator() {
      return _locator;
   }
}
