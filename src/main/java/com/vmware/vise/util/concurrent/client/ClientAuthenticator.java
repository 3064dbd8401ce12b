package com.vmware.vise.util.concurrent.client;

/**
 * Logs a client in and out.
 *
 * @param <T> the type of the client
 */
public interface ClientAuthenticator<T> {

   /**
    * Logs the client in.
    *
    * @param client the client
    * @throws Exception when the login fails
    */
   void authenticate(T client) throws Exception;

   /**
    * Logs the client out.
    *
    * @param client the client
    * @throws Exception when the logout fails
    */
   void logout(T client) throws Exception;
}
