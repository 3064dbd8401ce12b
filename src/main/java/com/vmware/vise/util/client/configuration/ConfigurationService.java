package com.vmware.vise.util.client.configuration;

/**
 * A source of configuration properties.
 */
public interface ConfigurationService {

   /**
    * @param name the property name
    * @return the property value, or null when it is not set
    * @throws Exception when the value cannot be retrieved
    */
   String getProperty(String name) throws Exception;
}
