package com.vmware.vise.vim.commons.sso;

import com.google.common.collect.ImmutableMap;
import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.sso.tokenmgmt.TokenAcquisitionResult;
import com.vmware.sso.tokenmgmt.TokenException;
import com.vmware.sso.tokenmgmt.TokenProvider;
import com.vmware.sso.tokenmgmt.impl.SingleDomainTokenProvider;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.util.annotations.Beta;
import com.vmware.vise.util.session.SessionUtil;

import java.security.PrivateKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.Validate;

/**
 * <p>Utility to easily retrieve and update the information stored
 * in the authentication session.</p>
 *
 */
public class AuthSessionUtil {

   /**
    * SSO_TOKEN_PROVIDER key is the TokenProvider token provider key in the HTTP session
    */
   public static final String SSO_TOKEN_PROVIDER =
      "SSO_TOKEN_PROVIDER";

   /**
    * SSO_TOKEN_PRIVATE_KEY is the session key under which the SSO token
    * private key is stored.
    */
   public static final String SSO_TOKEN_PRIVATE_KEY =
      "SSO_TOKEN_PRIVATE_KEY";


   /**
    * <p>Returns the SAML token stored in the current HTTPSession or null if no SSO
    * token provider are installed in the current http session.
    *
    * <p>
    * <em>To avoid a NotAuthenticatedError, a Login Action must be applied.
    * The HTTP Session can be retrieved either in
    * {@link org.apache.struts2.interceptor.SessionAware} or in a Spring MVC request handler with {@link VimSessionUtil#getHttpSession()}.</em>
    * </p>
    *
    * <p>Must be used in
    * combination with SessionAwareTask or within a Spring MVC request handler -- e.g.,
    * VDR/Controller -- only, otherwise a NotAuthenticatedError is thrown.</p>
    *
    * @see VimSessionUtil#getHttpSession()
    * @deprecated
    * this method is deprecated, use {@link AuthSessionUtil#getSsoToken(SsoDomain)} or
    * {@link AuthSessionUtil#getSsoToken(SsoDomain, String)} instead, and maybe {@link AuthSessionUtil#getAllSsoTokens()}
    * or {@link AuthSessionUtil#getAllSsoTokens(String)}
    * @throws NotAuthenticatedError
    *       if no session can be found or the session has been disabled.
    * @return
    *       the SAML token or null if no SamlToken was ever stored in this
    *       session.
    */
   @Deprecated
   public static SamlToken getSsoToken() {
      // The cast is required, because getSsoToken has SsoDomain, HttpSession and String overloads,
      // so a bare null would not compile.
      return getSsoToken((HttpSession) null);
   }

   /**
    * <p>
    * Returns the SAML token stored in the current http session matching the specified SSO domain or null if no token is available.
    * </p>
    * <p>
    * <strong>Note that this will only return the stored tokens, but <em>not</em> the tokens stored in the access token store.</strong>
    * Note also that the returned token may be expired.
    * </p>
    *
    * @param domain
    *      The <strong>non-null</strong> SSO domain to return the matching token for.
    * @return
    *      <strong>The returned token can be null.</strong> Note, the returned token may be expired.
    */
   public static SamlToken getSsoToken(@Nonnull final SsoDomain domain) {
      // The cast selects the HttpSession overload over the String one. A null session means the
      // current implicit session.
      return getSsoToken(domain, (HttpSession)null);
   }

   /**
    * <p>Returns the SAML token stored in the passed HTTPSession or null if
    * no SSO token provider was installed in the current http session.
    *
    * <p>
    * <em>To avoid a NotAuthenticatedError, a Login Action must be applied.
    * The HTTP Session can be retrieved either in
    * {@link org.apache.struts2.interceptor.SessionAware} or in a Spring MVC request handler with {@link VimSessionUtil#getHttpSession()}.</em>
    * </p>
    *
    * @see VimSessionUtil#getHttpSession()
    * @deprecated
    * this method is deprecated, use {@link AuthSessionUtil#getSsoToken(SsoDomain, HttpSession)} instead
    * @param session
    *       the HTTP session, or null for picking the implicit Session.
    * @return
    *       the SAML token or null if no SamlToken was ever stored in this
    *       session.
    */
   @Deprecated
   public static SamlToken getSsoToken(final HttpSession session) {
      // The legacy single-token API maps onto the local SSO domain.
      return getSsoToken(SsoDomain.getLocal(), session);
   }

   /**
    * <p>
    * Returns the SAML token stored in the current http session matching the specified SSO domain or null if no token is available.
    * </p>
    * <p>
    * <strong>Note that this will only return the stored tokens, but <em>not</em> the tokens stored in the access token store.</strong>
    * Note also that the returned token may be expired.
    * </p>
    *
    * @param domain
    *      The <strong>non-null</strong> SSO domain to return the matching token for.
    * @param session
    *      The HTTP session, or <code>null</code> for picking the implicit Session.
    * @return
    *      <strong>The returned token can be null.</strong> Note, the returned token may be expired.
    */
   @Nullable
   public static SamlToken getSsoToken(@Nonnull final SsoDomain domain, @Nullable final HttpSession session) {
      TokenProvider tokenProvider = SessionUtil.getData(SSO_TOKEN_PROVIDER, session);
      SamlToken token = null;
      if (tokenProvider != null) {
         try {
            // A TokenException is turned into null, so callers cannot tell "no token for this
            // domain" from "the provider failed". Both give null.
            token = tokenProvider.getTokenForSsoDomain(domain);
         } catch (TokenException e) {
            token = null;
         }
      }
      return token;
   }

   /**
    * <p>Returns the SAML token stored in the session associated with the
    * passed clientId or null if no SSO token provider was installed in it.
    *
    * <p>
    * <strong>This method should not be called in new code. Please use {@link AuthSessionUtil#getSsoToken(SsoDomain, String)} instead.</strong>
    * </p>
    *
    * @see VimSessionUtil#getHttpSession()
    * @deprecated
    * this method is deprecated, use {@link AuthSessionUtil#getSsoToken(SsoDomain, String)} instead
    *
    * @param clientId
    *       non-null id associated with a session.
    * @return
    *       the SAML token or null if no SamlToken was ever stored in this
    *       session.
    */
   @Deprecated
   public static SamlToken getSsoToken(final String clientId) {
      // Local domain only. A null clientId throws IllegalArgumentException in the two-argument
      // form.
      return getSsoToken(SsoDomain.getLocal(), clientId);
   }

   /**
    * <p>
    * Returns the SAML token stored in the http session associated with the passed <code>clientId</code>, matching the specified SSO domain,
    * or null if no token is available.
    * </p>
    * <p>
    * <strong>Note that this will only return the stored tokens, but <em>not</em> the tokens stored in the access token store.</strong>
    * Note also that the returned token may be expired.
    * </p>
    *
    * @param domain
    *      The <strong>non-null</strong> SSO domain to return the matching token for.
    * @param clientId
    *       non-null id associated with a session.
    * @return
    *      <strong>The returned token can be null.</strong> Note, the returned token may be expired.
    */
   @Nullable
   public static SamlToken getSsoToken(@Nonnull final SsoDomain domain, @Nonnull final String clientId) {
      // Both arguments are checked before any session access. A null throws
      // IllegalArgumentException rather than returning null.
      Validate.notNull(domain);
      Validate.notNull(clientId);
      TokenProvider tokenProvider = SessionUtil.getData(SSO_TOKEN_PROVIDER, clientId);
      SamlToken token = null;
      if(tokenProvider != null) {
         try {
            token = tokenProvider.getTokenForSsoDomain(domain);
         } catch (TokenException e) {
            token = null;
         }
      }
      return token;
   }

   /**
    * <p>
    * Returns all the SAML tokens stored in the current http session.
    * </p>
    * <p>
    * <strong>Note that this will only return the stored tokens, but <em>not</em> the tokens stored in the access token store.</strong>
    * </p>
    *
    * @return
    *      <strong>The returned map can be empty.</strong> Note, the returned token may be expired.
    */
   @Nonnull
   public static Map<SsoDomain, SamlToken> getAllSsoTokens() {
      // The cast selects the HttpSession overload, since a String overload also exists.
      return getAllSsoTokens((HttpSession)null);
   }

   /**
    * <p>
    * Returns all the SAML tokens stored in the passed HTTPSession or an empty map if no SSO tokens are available
    * for the current session.
    * </p>
    * <p>
    * <strong>Note that this will only return the stored tokens, but <em>not</em> the tokens stored in the access token store.</strong>
    * </p>
    *
    * @param session
    *       the HTTP session, or <code>null</code> for picking the implicit Session.
    * @return
    *      <strong>The returned map can be empty.</strong>
    */
   @Nonnull
   public static Map<SsoDomain, SamlToken> getAllSsoTokens(@Nullable final HttpSession session) {
      // A session with no client id gives an empty map rather than null, keeping the @Nonnull
      // return.
      final String clientId = SessionUtil.getClientId(session);
      if(clientId == null) {
         return Collections.emptyMap();
      }
      return getAllSsoTokens(clientId);
   }

   /**
    * <p>Returns all the SAML tokens stored in the session associated with the
    * passed clientId or an empty map if no SSO token provider was installed in it.
    *
    * @param clientId
    *       ID associated with the user session.
    * @return
    *       <strong>The returned map can be empty.</strong>
    */
   @Nonnull
   public static Map<SsoDomain, SamlToken> getAllSsoTokens(@Nonnull final String clientId) {
      // Unlike getSsoToken(SsoDomain, String), clientId is not validated here. No stored provider
      // gives the empty map.
      TokenProvider tokenProvider = SessionUtil.getData(SSO_TOKEN_PROVIDER, clientId);
      Map<SsoDomain, SamlToken> tokenMap;
      if(tokenProvider != null) {
         tokenMap = new HashMap<>();
         for(TokenAcquisitionResult tokenResult : tokenProvider.getAllTokens()) {
            // Results without a token are skipped, so a domain whose acquisition produced no token
            // is absent from the map rather than mapped to null.
            SamlToken token = tokenResult.getToken().orElse(null);
            if(token != null) {
               // If two results share one domain, the later one wins.
               tokenMap.put(tokenResult.getSsoDomain(), token);
            }
         }
         // The returned map is always unmodifiable: either the shared empty map or an immutable
         // copy. Callers that try to modify it get UnsupportedOperationException.
         if(tokenMap.isEmpty()) {
            tokenMap = Collections.emptyMap();
         } else {
            // ImmutableMap.copyOf rejects null keys, so a result whose getSsoDomain() is null,
            // which HashMap accepted, throws NullPointerException here.
            tokenMap = ImmutableMap.copyOf(tokenMap);
         }
      } else {
         tokenMap = Collections.emptyMap();
      }
      return tokenMap;
   }

   /**
    * <p>Sets SAML token in the current HTTPSession.</p>
    *
    * <p>
    * <em>To avoid a NotAuthenticatedError, a Login Action must be applied.
    * The HTTP Session can be retrieved either in
    * {@link org.apache.struts2.interceptor.SessionAware} or in a Spring MVC request handler with {@link VimSessionUtil#getHttpSession()}.</em>
    * </p>
    *
    * @param token
    *       the SAML token
    * @see VimSessionUtil#getHttpSession()
    * @deprecated
    * this method is deprecated, use {@link AuthSessionUtil#setSsoToken(SsoDomain, SamlToken)} or
    * {@link AuthSessionUtil#setSsoToken(SsoDomain, SamlToken, HttpSession)} instead.
    */
   @Deprecated
   public static void setSsoToken(final SamlToken token) {
      setSsoToken(token, (HttpSession)null);
   }

   /**
    * <p>
    * Sets SAML token in the current HTTPSession with the specified SSO Domain.
    * </p>
    *
    * <p>
    * <em>To avoid a NotAuthenticatedError, a Login Action must be applied.
    * The HTTP Session can be retrieved either in
    * {@link org.apache.struts2.interceptor.SessionAware} or in a Spring MVC request handler with {@link VimSessionUtil#getHttpSession()}.</em>
    * </p>
    *
    * @param domain
    *      The <strong>non-null</strong> SSO domain for which this token is valid.
    * @param token
    *      The token to store in session.
    */
   @Beta("provide a real implementation")
   public static void setSsoToken(final SsoDomain domain, final SamlToken token) {
      setSsoToken(domain, token, (HttpSession)null);
   }

   /**
    * <p>Sets SAML token in the passed HTTP session.</p>
    *
    * <p>If the passed session is null and they are a current session, the
    * latter session will be used, otherwise nothing happens.</p>
    *
    * @param token
    *       the SAML token
    *
    * @param session
    *       the HTTP session, or null for picking the implicit Session.
    *       In the latter case, no action will happen except in tests or
    *       things which are obviously related to HttpSession principles.
    * @see VimSessionUtil#getHttpSession()
    * @deprecated
    * this method is deprecated, use {@link AuthSessionUtil#setSsoToken(SsoDomain, SamlToken, HttpSession)} instead.
    */
   @Deprecated
   public static void setSsoToken(final SamlToken token, final HttpSession session) {
      // Storing through this legacy form replaces the whole provider with one for the local
      // domain.
      setSsoToken(SsoDomain.getLocal(), token, session);
   }

   /**
    * <p>
    * Sets SAML token in the passed HTTP session with the specified SSO Domain.
    * </p>
    *
    * <p>If the passed session is null and they are a current session, the
    * latter session will be used, otherwise nothing happens.</p>
    *
    * @param domain
    *      The <strong>non-null</strong> SSO domain for which this token is valid.
    * @param token
    *      The token to store in session.
    * @param session
    *      The <em>nullable</em> http session to store the token in.
    * @see VimSessionUtil#getHttpSession()
    */
   @Beta("provide a real implementation")
   public static void setSsoToken(@Nonnull final SsoDomain domain, @Nonnull final SamlToken token,
                                  @Nullable final HttpSession session) {
      // Stores a provider holding just this one domain and token, replacing any provider already
      // in the session. Tokens stored earlier for other domains are then no longer returned by
      // getSsoToken or getAllSsoTokens.
      SessionUtil.setData(SSO_TOKEN_PROVIDER, new SingleDomainTokenProvider(domain, token), session);
   }

   /**
    * <p>Sets SAML token in the passed HTTP session.</p>
    *
    * <p>You should prefer using {@link AuthSessionUtil#setSsoToken(SsoDomain, SamlToken, String)}
    * unless you need Session Data Cloning.</p>
    *
    * @param token
    *       the SAML token
    *
    * @param clientId
    *       session identifier
    * @see VimSessionUtil#getHttpSession()
    * @deprecated
    * this method is deprecated, use {@link AuthSessionUtil#setSsoToken(SsoDomain, SamlToken, String)} instead.
    */
   @Deprecated
   public static void setSsoToken(final SamlToken token, final String clientId) {
      // Stores for the local domain only, replacing any provider already stored for this clientId.
      setSsoToken(SsoDomain.getLocal(), token, clientId);
   }

   /**
    * <p>
    * Sets SAML token in the session associated with the passed clientId with the specified SSO Domain.
    * </p>
    *
    * @param domain
    *      The <strong>non-null</strong> SSO domain for which this token is valid.
    * @param token
    *       the SAML token
    * @param clientId
    *       non-null session identifier
    * @see VimSessionUtil#getHttpSession()
    */
   @Beta("provide a real implementation")
   public static void setSsoToken(@Nonnull final SsoDomain domain, @Nonnull final SamlToken token,
                                  @Nonnull final String clientId) {
      Validate.notNull(clientId);
      // Same replacement as the session variant: a previously stored provider for this clientId,
      // with all its domains, is discarded. Only clientId is validated; domain and token are not.
      SessionUtil.setData(SSO_TOKEN_PROVIDER, new SingleDomainTokenProvider(domain, token), clientId);
   }

   /**
    * <p>Returns the private key stored in the current HTTPSession.</p>
    *
    * <p>
    * <em>To avoid a NotAuthenticatedError, a Login Action must be applied.
    * The HTTP Session can be retrieved either in
    * {@link org.apache.struts2.interceptor.SessionAware}, or in a Spring MVC request handler with {@link VimSessionUtil#getHttpSession()}.</em>
    * </p>
    *
    * @return
    *       PrivateKey the private key, or null if no private key was ever stored in this session.
    * @see VimSessionUtil#getHttpSession()
    */
   public static PrivateKey getSsoTokenPrivateKey() {
      // The cast selects the HttpSession overload over the String one.
      return getSsoTokenPrivateKey((HttpSession) null);
   }

   /**
    * <p>Sets the private key in the current HTTPSession.</p>
    *
    * <p>
    * <em>To avoid a NotAuthenticatedError, a Login Action must be applied.
    * The HTTP Session can be retrieved either in
    * {@link org.apache.struts2.interceptor.SessionAware}, or in a Spring MVC request handler with {@link VimSessionUtil#getHttpSession()}.</em>
    * </p>
    *
    * @param privateKey
    *       the private key.
    * @see VimSessionUtil#getHttpSession()
    */
   public static void setSsoTokenPrivateKey(final PrivateKey privateKey) {
      // The cast selects the HttpSession overload over the String one.
      setSsoTokenPrivateKey(privateKey, (HttpSession) null);
   }

   /**
    * <p>Returns the private key stored in the passed HTTPSession or null if
    * no private key was installed in the current http session.
    *
    * <p>
    * <em>To avoid a NotAuthenticatedError, a Login Action must be applied.
    * The HTTP Session can be retrieved either in
    * {@link org.apache.struts2.interceptor.SessionAware}, or in a Spring MVC request handler with {@link VimSessionUtil#getHttpSession()}.</em>
    * </p>
    *
    * @param session
    *       the HTTP session, or null for picking the implicit session.
    * @return
    *       PrivateKey the private key, or null if no private key was ever stored in this session.
    *
    * @see VimSessionUtil#getHttpSession()
    */
   public static PrivateKey getSsoTokenPrivateKey(final HttpSession session) {
      // The generic return is inferred as PrivateKey, so a value of another type under this key
      // fails with ClassCastException here.
      return SessionUtil.getData(SSO_TOKEN_PRIVATE_KEY, session);
   }

   /**
    * <p>Sets the private key in the passed HTTP session.</p>
    *
    * <p>If the passed session is null and there is a current session,
    * the latter session will be used, otherwise nothing happens.</p>
    *
    * @param privateKey
    *       the SAML token private key.
    *
    * @param session
    *       the HTTP session, or null for picking the implicit session.
    *       In the latter case, no action will happen except in tests or
    *       things which are obviously related to HttpSession principles.
    * @see VimSessionUtil#getHttpSession()
    */
   public static void setSsoTokenPrivateKey(final PrivateKey privateKey, final HttpSession session) {
      // Overwrites any private key already stored in the session.
      SessionUtil.setData(SSO_TOKEN_PRIVATE_KEY, privateKey, session);
   }

   /**
    * <p>Returns the private key stored in the passed HTTPSession.</p>
    *
    * <p>You should prefer using {@link AuthSessionUtil#getSsoTokenPrivateKey(HttpSession)}
    * unless you need Session Data Cloning.</p>
    *
    * @param clientId
    *       session identifier, or null for picking the implicit session.
    *       In the latter case, no action will happen except in tests or
    *       things which are obviously related to HttpSession principles.
    * @return
    *       PrivateKey the private key, or null if no private key was ever stored in this session.
    * @see VimSessionUtil#getHttpSession()
    */
   public static PrivateKey getSsoTokenPrivateKey(final String clientId) {
      return SessionUtil.getData(SSO_TOKEN_PRIVATE_KEY, clientId);
   }

   /**
    * <p>Sets the private key in the passed HTTP session.</p>
    *
    * <p>You should prefer using {@link AuthSessionUtil#setSsoTokenPrivateKey(PrivateKey, HttpSession)}
    * unless you need Session Data Cloning.</p>
    *
    * @param privateKey
    *       the SAML token private key.
    *
    * @param clientId
    *       session identifier, or null for picking the implicit session.
    * @see VimSessionUtil#getHttpSession()
    */
   public static void setSsoTokenPrivateKey(final PrivateKey privateKey, final String clientId) {
      SessionUtil.setData(SSO_TOKEN_PRIVATE_KEY, privateKey, clientId);
   }

}
