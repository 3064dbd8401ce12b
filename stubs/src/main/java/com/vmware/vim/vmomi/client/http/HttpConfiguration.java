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

   /** @return the most connections open at once */
   public int getMaxConnections() {
      return _maxConnections;
   }

   /** Sets the most connections open at once. */
   public void setMaxConnections(int maxConnections) {
      _maxConnections = maxConnections;
   }

   /** @return the socket read timeout in milliseconds */
   public int getTimeoutMs() {
      return _timeoutMs;
   }

   /** Sets the socket read timeout in milliseconds. */
   public void setTimeoutMs(int timeoutMs) {
      _timeoutMs = timeoutMs;
   }

   /** @return the connect timeout in milliseconds */
   public int getConnectTimeoutMs() {
      return _connectTimeoutMs;
   }

   /** Sets the connect timeout in milliseconds. */
   public void setConnectTimeoutMs(int connectTimeoutMs) {
      _connectTimeoutMs = connectTimeoutMs;
   }

   /** @return the certificates the server is trusted with, or null */
   public KeyStore getTrustStore() {
      return _trustStore;
   }

   /** Sets the certificates the server is trusted with. */
   public void setTrustStore(KeyStore trustStore) {
      _trustStore = trustStore;
   }
}
