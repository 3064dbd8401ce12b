/*
 * Stand-in for a VC server (not rebuilt here): a plain VcService with a guid, URL and SSO domain
 * that holds its own managed objects (a CustomFieldsManager) and gives them for their
 * references. Members nothing calls return null.
 */
package standin;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.binding.vim.CustomFieldsManager;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceConnectionInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A VC service with a custom fields manager.
 */
public class VcStandIn implements VcService {

   private final String _guid;
   private final String _url;
   private final SsoDomain _ssoDomain;
   private final ServiceInstanceContent _content = new ServiceInstanceContent();
   private final Map<ManagedObjectReference, ManagedObject> _objects = new ConcurrentHashMap<>();

   /**
    * @param guid the service guid
    * @param url the service URL
    * @param ssoDomain the SSO domain of the VC
    */
   public VcStandIn(String guid, String url, SsoDomain ssoDomain) {
      _guid = guid;
      _url = url;
      _ssoDomain = ssoDomain;
      ManagedObjectReference ref =
            new ManagedObjectReference("CustomFieldsManager", "CustomFieldsManager");
      ref.setServerGuid(guid);
      _objects.put(ref, new CustomFieldsManager() {
      });
      _content.customFieldsManager = ref;
   }

   @Override
   public ServiceInstanceContent getServiceInstanceContent() {
      return _content;
   }

   @Override
   @SuppressWarnings("unchecked")
   public <T extends ManagedObject> T getManagedObject(ManagedObjectReference mor) {
      return (T) _objects.get(mor);
   }

   @Override
   public String getServiceUrl() {
      return _url;
   }

   @Override
   public String getServiceGuid() {
      return _guid;
   }

   @Override
   public SsoDomain getSsoDomain() {
      return _ssoDomain;
   }

   /**
    * From here on each member returns a fixed value, null or, for token login, true, where a
    * connected real VC service reports its actual service instance, endpoints, version, session
    * and client.
    */
   @Override
   public ServiceInstance getServiceInstance() {
      return null;
   }

   @Override
   public ServiceEndpointEx[] getServiceEndPoints() {
      return null;
   }

   @Override
   public Unmarshaller getDeserializer() {
      return null;
   }

   @Override
   public String getServiceVersion() {
      return null;
   }

   @Override
   public String getThumbprint() {
      return null;
   }

   @Override
   public boolean supportsLoginByToken() {
      return true;
   }

   @Override
   public VcServiceConnectionInfo getConnectionInfo() {
      return null;
   }

   @Override
   public ServiceDirectory.ServiceEndpoint[] fetchServiceEndpoints() {
      return null;
   }

   @Override
   public Boolean getConnectionState() {
      return null;
   }

   @Override
   public String getErrorCode() {
      return null;
   }

   @Override
   public String getSessionCookie() {
      return null;
   }

   @Override
   public UserSession getUserSession() {
      return null;
   }

   @Override
   public Client getVmomiClient() {
      return null;
   }

   @Override
   public Class<?> getVmodlVersion() {
      return null;
   }
}
