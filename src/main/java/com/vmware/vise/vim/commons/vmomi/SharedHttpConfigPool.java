package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes one HTTP configuration per id, from the pool's limits and the trust store of the first
 * request for that id, and hands the same configuration to every later request for the id.
 */
public class SharedHttpConfigPool implements HttpConfigurationProvider {

   private final int _maxConnections;
   private final int _timeoutInMillis;
   private final int _connectionTimeoutInMillis;
   private final Map<String, HttpConfiguration> _configs = new ConcurrentHashMap<>();

   private SharedHttpConfigPool(Builder builder) {
      _maxConnections = builder._maxConnections;
      _timeoutInMillis = builder._timeoutInMillis;
      _connectionTimeoutInMillis = builder._connectionTimeoutInMillis;
   }

   /**
    * @return a builder of a pool
    */
   public static Builder builder() {
      return new Builder();
   }

   /**
    * Returns the configuration shared under the id, made on the first request for it.
    */
   @Override
   public HttpConfiguration getHttpConfig(String id, KeyStore trustStore, Object options) {
      return _configs.computeIfAbsent(id, key -> {
         HttpConfiguration config = new HttpConfiguration();
         config.setMaxConnections(_maxConnections);
         config.setTimeoutMs(_timeoutInMillis);
         config.setConnectTimeoutMs(_connectionTimeoutInMillis);
         config.setTrustStore(trustStore);
         return config;
      });
   }

   /**
    * Collects the limits of a pool.
    */
   public static final class Builder {
      private int _maxConnections;
      private int _timeoutInMillis;
      private int _connectionTimeoutInMillis;

      private Builder() {
      }

      /**
       * Sets the most connections each configuration allows at once.
       */
      public Builder maxConnections(int maxConnections) {
         _maxConnections = maxConnections;
         return this;
      }

      /**
       * Sets the socket timeout in milliseconds.
       */
      public Builder timeoutInMillis(int timeoutInMillis) {
         _timeoutInMillis = timeoutInMillis;
         return this;
      }

      /**
       * Sets the connect timeout in milliseconds.
       */
      public Builder connectionTimeoutInMillis(int connectionTimeoutInMillis) {
         _connectionTimeoutInMillis = connectionTimeoutInMillis;
         return this;
      }

      /**
       * @return a pool with the limits set
       */
      public SharedHttpConfigPool build() {
         return new SharedHttpConfigPool(this);
      }
   }
}
