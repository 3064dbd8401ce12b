/*
 * Working replacement of an outside library (VMOMI client): the source of a client's server URI.
 */
package com.vmware.vim.vmomi.client.ext;

import java.net.URI;

/**
 * Gives the server URI of a client that has no fixed target, asked at each call.
 */
public interface ServerEndpointProvider {

   /** @return the URI to send the next call to */
   URI getServerEndpoint();
}
