/*
 * Working replacement of an outside library (VMOMI client): the configuration of a client.
 */
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.client.ext.ServerEndpointProvider;

/**
 * How a client connects, where to, and when it retries.
 */
public final class HttpClientConfiguration {

   private HttpConfiguration _httpConfiguration;
   private RequestRetryCallback _requestRetryCallback;
   private ServerEndpointProvider _serverEndpointProvider;

   private HttpClientConfiguration() {
   }

   /** Sets the HTTP connection settings. */
   public void setHttpConfiguration(HttpConfiguration httpConfiguration) {
      _httpConfiguration = httpConfiguration;
   }

   /** @return the callback asked about retries, or null for none */
   public RequestRetryCallback getRequestRetryCallback() {
      return _requestRetryCallback;
   }

   /** Sets the callback asked about retries. */
   public void setRequestRetryCallback(RequestRetryCallback requestRetryCallback) {
      _requestRetryCallback = requestRetryCallback;
   }

   /** @return the source of the server URI for a client with no fixed target, or null */
   public ServerEndpointProvider getServerEndpointProvider() {
      return _serverEndpointProvider;
   }

   /** Sets the source of the server URI for a client with no fixed target. */
   public void setServerEndpointProvider(ServerEndpointProvider serverEndpointProvider) {
      _serverEndpointProvider = serverEndpointProvider;
   }

   /**
    * Makes configurations.
    */
   public static final class Factory {

      private Factory() {
      }

      /** @return a new, empty configuration */
      public static HttpClientConfiguration newInstance() {
         return new HttpClientConfiguration();
      }
   }
}
