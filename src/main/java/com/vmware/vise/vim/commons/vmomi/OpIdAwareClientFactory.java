package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * Makes the VMOMI clients of this library.
 */
public final class OpIdAwareClientFactory {

   private OpIdAwareClientFactory() {
   }

   /**
    * Creates a client.
    *
    * @param target the server URI, or null when the configuration's server endpoint provider
    *        gives it at each call
    * @param versionClass the VMODL version class the client speaks
    * @param config the client's configuration
    * @return the new client
    */
   public static Client createClient(@Nullable URI target, Class<?> versionClass,
         HttpClientConfiguration config) {
      return Client.Factory.createClient(target, versionClass, config);
   }
}
