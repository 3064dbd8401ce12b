package com.vmware.vise.vim.security.sso;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vim.sso.client.GssNegotiationClient;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * Provides the list of SSO servers registered with C3IS, and all relevant
 * information about them.
 */
public interface SsoService {

   /**
    * Get SSO server information for the local domain.
    *
    * @return SSO server information.
    * @throws Exception when SSO service info cannot be retrieved successfully.
    * @deprecated Use {@link #getServerInfos()} instead
    */
   @Deprecated
   SsoServerInfo getServerInfo() throws Exception;

   /**
    * Get the SSO server information for all SSO domains.
    *
    * @return SSO server information (map domain name -> server info).
    * @throws Exception when SSO service info cannot be retrieved successfully.
    */
   Map<SsoDomain, SsoServerInfo> getServerInfos() throws Exception;

   /**
    * @return Signing cert chain for the local domain
    * @deprecated Use {@link #getStsCertificates(SsoDomain)} instead
    */
   @Deprecated
   X509Certificate[] getStsCertificates();

   /**
    * @param domain SSO domain
    * @return signing cert chain for the given domain
    * @throws IllegalStateException if certificates cannot be successfully fetched
    */
   X509Certificate[] getStsCertificates(SsoDomain domain);

   /**
    * Acquire a token to the local SSO domain (the mainstream method).
    *
    * @param username SSO user name
    * @param password SSO password
    * @param tokenSpec STS request parameters
    * @return acquired token
    * @throws SsoServiceException when token cannot be retrieved successfully
    * @deprecated Use {@link #acquireToken(SsoDomain, String, String, TokenSpec)} instead
    */
   @Deprecated
   SamlToken acquireToken(String username, String password, TokenSpec tokenSpec)
      throws SsoServiceException;

   /**
    * Acquire a token to the a given SSO domain (the mainstream method).
    *
    * @param domain SSO domain to acquire token for
    * @param username SSO user name
    * @param password SSO password
    * @param tokenSpec STS request parameters
    * @return acquired token
    * @throws SsoServiceException when token cannot be retrieved successfully
    */
   SamlToken acquireToken(SsoDomain domain, String username, String password,
      TokenSpec tokenSpec) throws SsoServiceException;

   /**
    * Obtain a GSSAPI negotiation client on the local SSO domain (to exchange
    * GSS tokens with an STS for acquiring an STS token).
    *
    * @param tokenSpec STS request parameters
    * @return GSS negotiation client
    * @throws SsoServiceException when GSS negotiation coulc not be initialized
    *                             successfully
    * @deprecated Use {@link #obtainGssNegotiationClient(SsoDomain, TokenSpec)} instead
    */
   @Deprecated
   GssNegotiationClient obtainGssNegotiationClient(TokenSpec tokenSpec)
      throws SsoServiceException;

   /**
    * Obtain a GSSAPI negotiation client (to exchange GSS tokens with an STS for
    * acquiring an STS token).
    *
    * @param domain SSO domain to connect to
    * @param tokenSpec STS request parameters
    * @return GSS negotiation client
    * @throws SsoServiceException when GSS negotiation coulc not be initialized
    *                             successfully
    */
   GssNegotiationClient obtainGssNegotiationClient(SsoDomain domain,
      TokenSpec tokenSpec) throws SsoServiceException;

   /**
    * Acquire a token to the local SSO domain by negotiating using a given GSS
    * client. The GSS input token must not be
    * {@link org.ietf.jgss.GSSContext#CONTINUE_NEEDED} or
    * {@link org.ietf.jgss.GSSContext#COMPLETE} because such tokens imply an
    * ongoing or completed negotiation which is incompatible with the semantics
    * of this method (which is to initialize the negotiation or continue from
    * the given token).
    *
    * @param negotiationClient GSS negotiation client
    * @param inputToken Input GSS token ({@code null} to initialize negotiation)
    * @return signed STS token
    * @throws SsoServiceException When token cannot be retrieved successfully
    */
   SamlToken negotiateToken(GssNegotiationClient negotiationClient,
      String inputToken) throws SsoServiceException;

   /**
    * Acquire a token to the local SSO domain by presenting an existing SSO
    * token. E.g. get an ActAs token for "underprivileged" solutions from a
    * serialNumber.
    *
    * @param samlToken existing SAML token
    * @param tokenSpec STS request parameters
    * @return acquired SAML token
    * @throws SsoServiceException If the underlying SSO operation fails
    * @deprecated Use {@link #acquireTokenByToken(SsoDomain, SamlToken, TokenSpec)} instead
    */
   @Deprecated
   SamlToken acquireTokenByToken(SamlToken samlToken, TokenSpec tokenSpec)
      throws SsoServiceException;

   /**
    * Acquire a token to a given SSO domain by presenting an existing SSO 
    * token. E.g. get an ActAs token for "underprivileged" solutions from a
    * serialNumber.
    *
    * @param domain SSO domain to acquire token for
    * @param samlToken existing SAML token
    * @param tokenSpec STS request parameters
    * @return acquired SAML token
    * @throws SsoServiceException If the underlying SSO operation fails
    */
   SamlToken acquireTokenByToken(SsoDomain domain, SamlToken samlToken,
      TokenSpec tokenSpec) throws SsoServiceException;

   /**
    * Build a token from a XML SAML assertion in the local SSO domain.
    *
    * @param samlXml
    * @return build SAML token
    * @throws SsoServiceException If the underlying SSO operation fails
    * @deprecated Use {@link #buildToken(SsoDomain, String)} instead
    */
   @Deprecated
   SamlToken buildToken(String samlXml) throws SsoServiceException;

   /**
    * Build a token from a XML SAML assertion in a given SSO domain.
    *
    * @param domain SSO domain to build token for
    * @param samlXml string containing the XML SAML assertion
    * @return build SAML token
    * @throws SsoServiceException If the underlying SSO operation fails
    */
   SamlToken buildToken(SsoDomain domain, String samlXml)
      throws SsoServiceException;

   /**
    * Renew a token with a particular lifetime in the local SSO domain.
    *
    * @param token SAML token to renew
    * @param lifetimeMs
    *           token lifetime requested in case of success, in milliseconds
    * @return SAML token with updated validity interval
    * @throws SsoServiceException If the underlying SSO operation fails
    * @deprecated Use {@link #renewToken(SsoDomain, SamlToken, long)} instead
    */
   @Deprecated
   SamlToken renewToken(SamlToken token, long lifetimeMs)
      throws SsoServiceException;

    /**
    * Renew a token with a particular lifetime in a given SSO domain.
    *
    * @param domain SSO domain to acquire token for
    * @param token SAML token to renew
    * @param lifetimeMs
    *           token lifetime requested in case of success, in milliseconds
    * @return SAML token with updated validity interval
    * @throws SsoServiceException If the underlying SSO operation fails
    */
   SamlToken renewToken(SsoDomain domain, SamlToken token,
      long lifetimeMs) throws SsoServiceException;

   /**
    * Validate a token on the local SSO domain with the existing SSO service.
    *
    * @param token
    *           The SAML token to validate
    * @return {@code true} if the token is valid, {@code false} otherwise
    * @throws SsoServiceException If the underlying SSO operation fails
    * @deprecated Use {@link #validateToken(SsoDomain, SamlToken)} instead
    */
   @Deprecated
   boolean validateToken(SamlToken token) throws SsoServiceException;

   /**
    * Validate a SAML token on a given SSO domain.
    *
    * @param domain The SSO domain to validate the token on
    * @param token The SAML token to validate
    * @return {@code true} if the token is valid, {@code false} otherwise
    * @throws SsoServiceException
    */
   boolean validateToken(SsoDomain domain, SamlToken token)
      throws SsoServiceException;

   /**
    * Returns the private key that is returned as the signature in a
    * Holder-of-Key token. This key is common to all Holder-of-Key tokens, on
    * any domain, since tokens signatures are not validated on the server side.
    *
    * @return Private key to be used in Holder-of-Key assertions
    */
   PrivateKey getHokPrivateKey();

   /**
    * Returns the certificate that is embedded in a Holder-of-Key token. This
    * certificate is common to all Holder-of-Key tokens, on any domain, since
    * tokens signatures are not validated on the server side.
    *
    * @return X509 certificate to be used in Holder-of-Key assertions
    */
   X509Certificate getHokCertificate();

   /**
    * Returns whether the given programmatic SAML token is still active (i.e.
    * still valid, certificate has not expired, user account has not been
    * disabled/revoked, etc).
    *
    * @param token
    * @return true if the token is active, false otherwise
    */
   boolean checkTokenLifetime(SamlToken token)
      throws InvalidTokenException;
}
