package com.vmware.vise.vim.commons.vcservice;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;

/**
 * Representation of a Virtual Infrastructure product such as vCenter. It is a
 * container of a number of pre-connected services and also holds the vmodl
 * version and vmomi providers that are supported by the system. This
 * abstraction is intended to loosen tight coupling of application components
 * with the provider of services so that pluggable installations of compatible
 * services can be achieved.
 */
public interface VcService {

   /**
    * Returns the Service Instance MoRef
    *
    * @return The Service Instance MoRef
    */
   public ServiceInstance getServiceInstance();

   /**
    * Returns the pre-connected service instance content object for the
    * underlying service.
    *
    * @return The Service Instance Content that can be reused across calls
    * until it's connection state is valid.
    */
   public ServiceInstanceContent getServiceInstanceContent();

   /**
    * Returns the collection of service endpoints for the underlying service
    *
    * @return The Array of Service EndPoints with each having a corresponding
    * set of URLs
    */
   public ServiceEndpointEx[] getServiceEndPoints();

   /**
    * Returns the deserializer capable of deserializing data for the underlying
    * service
    *
    * @return The {@code Unmarshaller} for data transferred from/to the service
    */
   public Unmarshaller getDeserializer();

   /**
    * Returns the service url used to connect to the underlying Virtual
    * Infrastructure service
    *
    * @return The url of the service
    */
   public String getServiceUrl();

   /**
    * Returns the guid associated for the underlying Virtual Infrastructure
    * service
    *
    * @return The guid of the underlying service
    */
   public String getServiceGuid();

   /**
    * Returns the service version number for the underlying service
    *
    * @return The service version for the underlying service
    */
   public String getServiceVersion();

   /**
    * Returns the certificateThumbprint for the underlying service.
    *
    * @return Certificate thumbprint
    */
   public String getThumbprint();

   /**
    * Returns {@code true} if loginByToken() should be used to login. Its
    * strongly encouraged to use Token based login over the convenience method
    * {@link VcService#getUserSession()}
    *
    * @return {@code true} if SessionManager.loginByToken() should be used
    * over SessionManager.login(). false otherwise.
    */
   public boolean supportsLoginByToken();

   /**
    * Returns the type of connection made to the back-end. The connection type
    * is useful to determine if the back-end the application is connected to is
    * a Referral service provider. Based on this knowledge, the application may
    * make decisions about further usage of the services during the session.
    *
    * @return the type of connection instance that represents how the
    * application is connected to a Virtual Infrastructure product such as
    * vCenter.
    */
   public VcServiceConnectionInfo getConnectionInfo();

   /**
    * Returns an array of service endpoints associated with the Virtual
    * Infrastructure service.
    *
    * Application can use the array of endpoints to establish a connection to
    * a specific Virtual Infrastructure service. An example of such case would
    * be for an application to connect to the Inventory Service provided by
    * vCenter.
    *
    * @return The array of service endpoints or null if the service endpoints
    * have not been populated yet.
    */
   public ServiceDirectory.ServiceEndpoint[] fetchServiceEndpoints();

   /**
    * Generate a strongly-typed managed object stub.
    *
    * @param mor The reference to use to create the stub.
    * @return A managed object proxy.
    */
   public <T extends ManagedObject> T getManagedObject(
         ManagedObjectReference mor);

   /**
    * @return Whether the id of the current service is valid or not.
    */
   @Deprecated
   public Boolean getConnectionState();

   /**
    * @return The API error reported on the connection.
    */
   @Deprecated
   public String getErrorCode();

   /**
    * Note: To authenticate future VC requests store the token and overwrite
    * the vmware_soap_session cookie in the request
    *
    * @return double quoted form of i.e. "52f9dc22-c5a6-96f4-1d353a72333"
    */
   @Deprecated
   public String getSessionCookie();

   /**
    * Note: Although the user session is a VMODL property and the fields are
    * handled by the stack, it might be easier for clients to use this object
    * too.
    *
    * @return Information about the current session.
    */
   @Deprecated
   public UserSession getUserSession();

   /**
    * @return The VMODL Client to use for vmodl calls.
    */
   @Deprecated
   public Client getVmomiClient();

   /**
    * @return The latest VMODL version supported. This is the max version among
    * those associated with the services provided.
    */
   public Class<?> getVmodlVersion();

   /**
    * @return the SSO domain for the underlying vCenter instance
    */
   public SsoDomain getSsoDomain();
}
