/*
 * Working replacement of an outside library (VMOMI client): HTTP connection settings.
 */
package com.vmware.vim.vmomi.client.http;

import java.security.KeyStore;

/**
 * The settings of the HTTP connections a client opens.
 */
public class HttpConfiguration {

   private int _maxConnections;
   private int _timeoutMs;
   private int _connectTimeoutMs;
   private KeyStore _trustStore;

   /** Sets the most connections open at once. */
   public void setMaxConnections(int maxConnections) {
      _maxConnections = maxConnections;
   }

   /** Sets the socket read timeout in milliseconds. */
   public void setTimeoutMs(int timeoutMs) {
      _timeoutMs = timeoutMs;
   }

   /** Sets the connect timeout in milliseconds. */
   public void setConnectTimeoutMs(int connectTimeoutMs) {
      _connectTimeoutMs = connectTimeoutMs;
   }

   /** Sets the certificates the server is trusted with. */
   public void setTrustStore(KeyStore trustStore) {
      _trustStore = trustStore;
   }
}
