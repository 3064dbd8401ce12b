package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import javax.annotation.Nonnull;

/**
 * A client whose HTTP configuration is shared under an id of a provider. Every call goes to the
 * wrapped client; shutting it down leaves the shared configuration to the other clients.
 */
public class ClientWithSharedHttpConfig implements Client {

   private final Client _client;
   private final HttpConfigurationProvider _httpConfigProvider;
   private final String _httpConfigId;

   /**
    * @param client the client calls go to
    * @param httpConfigProvider the provider the client's HTTP configuration came from
    * @param httpConfigId the id the configuration is shared under
    */
   public ClientWithSharedHttpConfig(@Nonnull Client client,
         @Nonnull HttpConfigurationProvider httpConfigProvider, @Nonnull String httpConfigId) {
      _client = client;
      _httpConfigProvider = httpConfigProvider;
      _httpConfigId = httpConfigId;
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> clazz, ManagedObjectReference moRef) {
      return _client.createStub(clazz, moRef);
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> clazz, String moId) {
      return _client.createStub(clazz, moId);
   }

   @Override
   public void shutdown() {
      _client.shutdown();
   }

   @Override
   public String toString() {
      return _client + " (HTTP configuration '" + _httpConfigId + "' of " + _httpConfigProvider
            + ")";
   }
}
