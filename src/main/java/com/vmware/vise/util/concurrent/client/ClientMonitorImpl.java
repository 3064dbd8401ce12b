package com.vmware.vise.util.concurrent.client;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A monitor of a single client shared by all callers.
 *
 * @param <T> the type of the client
 */
public class ClientMonitorImpl<T> implements ClientMonitor<T> {

   private final T _client;
   private final ClientAuthenticator<T> _authenticator;
   private final AtomicBoolean _isShutdown = new AtomicBoolean(false);

   /**
    * @param client the client
    * @param authenticator logs the client in and out
    * @throws IllegalArgumentException when an argument is null
    */
   public ClientMonitorImpl(T client, ClientAuthenticator<T> authenticator) {
      if (client == null || authenticator == null) {
         throw new IllegalArgumentException("client and authenticator must not be null");
      }
      _client = client;
      _authenticator = authenticator;
   }

   @Override
   public T checkoutClient() {
      if (_isShutdown.get()) {
         throw new IllegalStateException("The client monitor has been shut down");
      }
      return _client;
   }

   @Override
   public void releaseClient(T client) {
      // The single client stays with the monitor; nothing to give back.
   }

   @Override
   public void authenticate() throws Exception {
      _authenticator.authenticate(_client);
   }

   @Override
   public void shutdown() throws Exception {
      if (_isShutdown.compareAndSet(false, true)) {
         _authenticator.logout(_client);
      }
   }
}
