/*
 * Working replacement of an outside library (VMOMI client): the client that makes managed object
 * stubs. Calls go to the stand-in server bound in standin.EndpointRegistry at the client's URI.
 */
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import java.net.URI;

/**
 * A connection to one server, with a session of its own, that makes stubs of its managed objects.
 */
public interface Client {

   /** @return a stub of the managed object a reference names */
   <T extends ManagedObject> T createStub(Class<T> clazz, ManagedObjectReference moRef);

   /** @return a stub of the object with an id, typed with the class's WSDL name */
   <T extends ManagedObject> T createStub(Class<T> clazz, String moId);

   /** Closes the client; calls on its stubs fail after this. */
   void shutdown();

   /**
    * Makes clients.
    */
   final class Factory {

      private Factory() {
      }

      /**
       * @param target the server URI, or null to ask the configuration's server endpoint
       *        provider at each call
       * @param versionClass the VMODL version class the client speaks
       * @param config the client's configuration; null for defaults
       * @return a new client
       */
      public static Client createClient(URI target, Class<?> versionClass,
            HttpClientConfiguration config) {
         return new ClientImpl(target, versionClass,
               config != null ? config : HttpClientConfiguration.Factory.newInstance());
      }
   }
}
