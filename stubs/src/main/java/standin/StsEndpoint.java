/*
 * Stand-in support, not a product library: the server side of the STS client replacement. An SSO
 * stand-in binds an implementation in EndpointRegistry at its STS URL; the client made by
 * DefaultSecurityTokenServiceFactory hands every request to it.
 */
package standin;

import com.vmware.vim.sso.client.GssNegotiationClient;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.SsoException;

import java.security.cert.X509Certificate;

/**
 * The requests a security token service answers.
 */
public interface StsEndpoint {

   /** Issues a token for a user that gives the right password. */
   SamlToken acquireToken(String userName, String password, TokenSpec spec) throws SsoException;

   /**
    * Issues a token for the solution user registered with the certificate, when the signature
    * of the data verifies with the certificate's key.
    */
   SamlToken acquireTokenByCertificate(X509Certificate certificate, byte[] data,
         byte[] signature, TokenSpec spec) throws SsoException;

   /** Issues a token in exchange for a valid token of this service. */
   SamlToken acquireTokenByToken(SamlToken token, TokenSpec spec) throws SsoException;

   /** Gives a renewable, valid token of this service a new expiry. */
   SamlToken renewToken(SamlToken token, long lifetimeMs) throws SsoException;

   /** @return true only for an unexpired token that this service signed */
   boolean validateToken(SamlToken token) throws SsoException;

   /** Answers one GSS leg: a token when the negotiation completes, else the next leg. */
   GssNegotiationClient.GssNegotiationResult negotiate(byte[] leg, TokenSpec spec)
         throws SsoException;
}
