/*
 * Working replacement of an outside library (VMOMI bindings): the lookup service's registration
 * data types.
 */
package com.vmware.vim.binding.lookup;

import java.net.URI;
import java.util.Objects;

/**
 * Holds the types that describe a service registered in the lookup service.
 */
public final class ServiceRegistration {

   private ServiceRegistration() {
   }

   /**
    * A kind of service: a product id and a type id within it.
    */
   public static final class ServiceType {
      private final String _product;
      private final String _type;

      /** Creates a service type of a product. */
      public ServiceType(String product, String type) {
         _product = product;
         _type = type;
      }

      /** @return the product id */
      public String getProduct() {
         return _product;
      }

      /** @return the type id */
      public String getType() {
         return _type;
      }

      @Override
      public boolean equals(Object obj) {
         if (!(obj instanceof ServiceType)) {
            return false;
         }
         ServiceType other = (ServiceType) obj;
         return Objects.equals(_product, other._product) && Objects.equals(_type, other._type);
      }

      @Override
      public int hashCode() {
         return Objects.hash(_product, _type);
      }
   }

   /**
    * A kind of endpoint: a protocol and a type id.
    */
   public static final class EndpointType {
      private final String _protocol;
      private final String _type;

      /** Creates an endpoint type. */
      public EndpointType(String protocol, String type) {
         _protocol = protocol;
         _type = type;
      }

      /** @return the protocol */
      public String getProtocol() {
         return _protocol;
      }

      /** @return the type id */
      public String getType() {
         return _type;
      }

      @Override
      public boolean equals(Object obj) {
         if (!(obj instanceof EndpointType)) {
            return false;
         }
         EndpointType other = (EndpointType) obj;
         return Objects.equals(_protocol, other._protocol) && Objects.equals(_type, other._type);
      }

      @Override
      public int hashCode() {
         return Objects.hash(_protocol, _type);
      }
   }

   /**
    * Where a service is reached, and the certificates its TLS side is trusted with.
    */
   public static final class Endpoint {
      private final URI _url;
      private final EndpointType _endpointType;
      private final String[] _sslTrust;

      /** Creates an endpoint; sslTrust holds Base64 DER certificates. */
      public Endpoint(URI url, EndpointType endpointType, String[] sslTrust) {
         _url = url;
         _endpointType = endpointType;
         _sslTrust = sslTrust;
      }

      /** @return the endpoint's URL */
      public URI getUrl() {
         return _url;
      }

      /** @return the endpoint's type */
      public EndpointType getEndpointType() {
         return _endpointType;
      }

      /** @return the trusted certificates, Base64 DER */
      public String[] getSslTrust() {
         return _sslTrust;
      }
   }

   /**
    * A key and value describing a service.
    */
   public static final class Attribute {
      private final String _key;
      private final String _value;

      /** Creates an attribute. */
      public Attribute(String key, String value) {
         _key = key;
         _value = value;
      }

      /** @return the key */
      public String getKey() {
         return _key;
      }

      /** @return the value */
      public String getValue() {
         return _value;
      }
   }

   /**
    * One registered service.
    */
   public static final class Info {
      private String _serviceId;
      private ServiceType _serviceType;
      private Endpoint[] _serviceEndpoints;
      private Attribute[] _serviceAttributes;

      /** Creates an empty registration. */
      public Info() {
      }

      /** @return the registration's id */
      public String getServiceId() {
         return _serviceId;
      }

      /** Sets the registration's id. */
      public void setServiceId(String serviceId) {
         _serviceId = serviceId;
      }

      /** @return the service's type */
      public ServiceType getServiceType() {
         return _serviceType;
      }

      /** Sets the service's type. */
      public void setServiceType(ServiceType serviceType) {
         _serviceType = serviceType;
      }

      /** @return the service's endpoints, or null */
      public Endpoint[] getServiceEndpoints() {
         return _serviceEndpoints;
      }

      /** Sets the service's endpoints. */
      public void setServiceEndpoints(Endpoint[] serviceEndpoints) {
         _serviceEndpoints = serviceEndpoints;
      }

      /** @return the service's attributes, or null */
      public Attribute[] getServiceAttributes() {
         return _serviceAttributes;
      }

      /** Sets the service's attributes. */
      public void setServiceAttributes(Attribute[] serviceAttributes) {
         _serviceAttributes = serviceAttributes;
      }
   }

   /**
    * What a search of the lookup service matches; an unset criterion matches everything.
    */
   public static final class Filter {
      private ServiceType _serviceType;
      private EndpointType _endpointType;
      private boolean _searchAllSsoDomains;

      /** Creates a filter that matches every registration. */
      public Filter() {
      }

      /** @return the service type to match, or null */
      public ServiceType getServiceType() {
         return _serviceType;
      }

      /** Sets the service type to match. */
      public void setServiceType(ServiceType serviceType) {
         _serviceType = serviceType;
      }

      /** @return the endpoint type to match, or null */
      public EndpointType getEndpointType() {
         return _endpointType;
      }

      /** Sets the endpoint type to match. */
      public void setEndpointType(EndpointType endpointType) {
         _endpointType = endpointType;
      }

      /** Sets whether every SSO domain is searched, not just the local one. */
      public void setSearchAllSsoDomains(boolean searchAllSsoDomains) {
         _searchAllSsoDomains = searchAllSsoDomains;
      }
   }
}
