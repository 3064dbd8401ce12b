package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.security.KeyStore;

/**
 * Gives the HTTP configuration that the VMOMI clients sharing an id use.
 */
public interface HttpConfigurationProvider {

   /**
    * Returns the HTTP configuration for an id.
    *
    * @param id identifies the clients that share the configuration
    * @param trustStore the certificates the server is trusted with
    * @param options reserved; callers pass null
    * @return the configuration for the id
    */
   HttpConfiguration getHttpConfig(String id, KeyStore trustStore, Object options);
}
