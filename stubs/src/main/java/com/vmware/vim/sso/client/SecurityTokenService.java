/*
 * Working replacement of an outside library (SSO client): the client of a security token
 * service.
 */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InternalError;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.RequestExpiredException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.ServerSecurityException;
import com.vmware.vim.sso.client.exception.SsoException;
import com.vmware.vim.sso.client.exception.TimeSynchronizationException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

/**
 * Requests to a security token service. Every token returned has been checked to be signed by
 * one of the configured trusted roots.
 */
public interface SecurityTokenService {

   /**
    * @return a token for the user with that password
    */
   SamlToken acquireToken(String userName, String password, TokenSpec spec) throws SsoException;

   /**
    * @return a token for the solution user of the configured holder-of-key certificate
    */
   SamlToken acquireTokenByCertificate(TokenSpec spec) throws InternalError,
         ServerCommunicationException, ServerSecurityException, RequestExpiredException,
         TimeSynchronizationException, InvalidTokenException, TokenRequestRejectedException,
         CertificateValidationException;

   /**
    * @return a token obtained in exchange for the given one
    */
   SamlToken acquireTokenByToken(SamlToken token, TokenSpec spec) throws SsoException;

   /**
    * @return the token with a new expiry
    */
   SamlToken renewToken(SamlToken token, long lifetimeMs) throws SsoException;

   /**
    * @return whether the service holds the token valid
    */
   boolean validateToken(SamlToken token) throws SsoException;

   /**
    * @return a client for a GSS negotiation under the spec; nothing is sent until its first leg
    */
   GssNegotiationClient obtainGssNegotiationClient(TokenSpec spec);
}
