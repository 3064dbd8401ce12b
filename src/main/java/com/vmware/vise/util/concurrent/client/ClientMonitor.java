package com.vmware.vise.util.concurrent.client;

/**
 * Hands out one authenticated client and controls its lifecycle.
 *
 * @param <T> the type of the client
 */
public interface ClientMonitor<T> {

   /**
    * @return the client
    * @throws IllegalStateException when the monitor has been shut down
    */
   T checkoutClient();

   /**
    * Gives back a client obtained from {@link #checkoutClient()}.
    *
    * @param client the client, may be null
    */
   void releaseClient(T client);

   /**
    * Logs the client in with the authenticator.
    *
    * @throws Exception when the login fails
    */
   void authenticate() throws Exception;

   /**
    * Logs the client out; later calls do nothing.
    *
    * @throws Exception when the logout fails
    */
   void shutdown() throws Exception;
}
