package com.vmware.vise.vim.commons;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.session.SessionDataContainerMissingException;
import com.vmware.vise.util.session.SessionInvalidatedException;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.extensions.impl.LinkedVcGroupRegistryImpl;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.lang.invoke.MethodHandles;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility for getting and operating on data in an http session and on Linked
 * VC Group Registry
 *
 */
public class VimSessionUtil {

   /**
    * The logger is named after the enclosing class without a class literal, so the line stays
    * correct if copied elsewhere.
    */
   private static final Log _logger =
      LogFactory.getLog(MethodHandles.lookup().lookupClass());

   /**
    * SSO_TOKEN_PROVIDER key is the token provider key in the HTTP session
    * @deprecated
    */
   @Deprecated
   public static final String SSO_TOKEN_PROVIDER =
      AuthSessionUtil.SSO_TOKEN_PROVIDER;

   /**
    * LINKED_VC_GROUP_REGISTRY key is the Linked VC Group Registry key in the
    * HTTP session
    */
   public static final String LINKED_VC_GROUP_REGISTRY =
      "LINKED_VC_GROUP_REGISTRY";

   /**
    * <p>Returns the VC service instance that is represented by the given
    * service UUID.</p>
    *
    * <p>Must be used within a Spring MVC request handler -- e.g.,
    * VDR/Controller -- only, otherwise null is returned.</p>
    *
    * @param serviceUuid
    *    non null Uuid of the current vc service instance
    * @return
    *    a non null vc service instance, null otherwise
    */
   public static VcService getService(String serviceUuid) {
      // A null session makes the two-argument form use the current request session, and returns
      // null if there is none.
      return getService(serviceUuid, null);
   }

   /**
    * Returns the VC service instance that is represented by a given service
    * UUID and the client that is accessing the VDS service. The client is
    * identified by the clientId parameter.
    *
    * @param serviceUuid
    *    service UUID of the current vc service instance
    * @param clientId
    *    client that is accessing the VDS service
    * @return
    *    the VC service instance, null otherwise
    */
   public static VcService getServiceByClientId(final String serviceUuid,
         final String clientId) {
      // A null clientId returns null here and is never passed on. Passed on, it would fall back to
      // the current request session or throw NotAuthenticatedError.
      if (clientId == null) {
         return null;
      }

      // This call can throw NotAuthenticatedError, for example when the session data container is
      // missing or the session is invalidated. So this method does not return null in every
      // failure case.
      LinkedVcGroupRegistry registry =
         getLinkedVcGroupRegistryByClientId(clientId);

      if (registry == null) {
         return null;
      }

      // A null group means no linked group known to this client's registry contains serviceUuid.
      LinkedVcGroup linkedVcGroup =
         registry.getLinkedGroupByServiceUuid(serviceUuid);

      if (linkedVcGroup != null) {
         return linkedVcGroup.getVcService(serviceUuid);
      }
      return null;
   }

   /**
    * <p>Returns the VC service instance that is represented by the given
    * service UUID.</p>
    *
    * <p>If session is null:</P>
    * <ul>
    * <li>it will use the current HTTP request session,
    * <li>if there is no current HTTP request session, null is returned.
    * </ul>
    *
    * @param serviceUuid
    * @param session
    *       HTTP session used internally to generate the request context, if any;
    *       must be the current request session during a request execution.
    * @return VcService instance, null if not available
    */
   public static VcService getService(String serviceUuid, HttpSession session) {
      if (session == null) {
         // Passing false means a read never creates a session. Outside a request this yields null,
         // and the method returns null rather than throwing.
         session = SessionUtil.getHttpSession(false);
         if (session == null) {
            return null;
         }
      }

      // A session without a client id gives null rather than NotAuthenticatedError, unlike
      // getLinkedVcGroupRegistry(HttpSession).
      final String clientId = SessionUtil.getClientId(session);
      if (clientId == null) {
         return null;
      }

      return getServiceByClientId(serviceUuid, clientId);
   }

   /**
    * <p>Returns the Linked VC Group Registry that is represented by the given
    * clientId.</p>
    *
    * <p>If clientId is null:</P>
    * <ul>
    * <li>it will use the current HTTP request session if any,
    * <li>if there is no current HTTP request session a NotAuthenticatedError
    * is thrown.
    * </ul>
    *
    * @param clientId
    *       not null id associated with a session. If this is null, getHttpSession(false)
    *       must return a non-null value otherwise NotAuthenticatedError is thrown
    *       see SessionUtil.adjustClientId and getCurrentClientId for more
    *       information.
    * @return
    *       The LinkedVcGroupRegistry instance, guaranteed to be non-null
    * @throws NotAuthenticatedError
    *       if no session can be found.
    */
   public static LinkedVcGroupRegistry getLinkedVcGroupRegistryByClientId(
         String clientId) {
      try {
         // Only an existing session is used (create = false), so resolving a missing clientId
         // never creates a session as a side effect.
         if (clientId == null) {
            final HttpSession session = SessionUtil.getHttpSession(false);
            if (session != null) {
               clientId = SessionUtil.getClientId(session);
            }
         }
         // Reached both when no clientId was given and no session exists, and when the session has
         // no client id. The stack trace shows which caller got here unauthenticated.
         if (clientId == null) {
            _logger.error("The clientId is null:\n"
                  + ExceptionUtil.getCurrentStackTrace());
            throw new NotAuthenticatedError();
         }

         // Read first and create only on a miss, so the common path makes no new registry and does
         // not write to the session data.
         LinkedVcGroupRegistry linkedVcGroupRegistry = SessionUtil.getData(
               LINKED_VC_GROUP_REGISTRY, clientId);
         if (linkedVcGroupRegistry == null) {
            final LinkedVcGroupRegistry newlinkedVcGroupRegistry =
               new LinkedVcGroupRegistryImpl();
            // If another registry was stored first, use that one instead of
            // the newly created instance.
            final Object currentObject = SessionUtil.setDataIfAbsent(
                  LINKED_VC_GROUP_REGISTRY, newlinkedVcGroupRegistry, clientId, true);
            // A non-null result means another caller stored a registry between the read above and
            // this write. The instance created here is dropped, so every caller for one clientId
            // ends up sharing a single registry.
            if (currentObject != null) {
               linkedVcGroupRegistry = (LinkedVcGroupRegistry)currentObject;
            } else {
               linkedVcGroupRegistry = newlinkedVcGroupRegistry;
            }
         }
         // Never null at this point: it is the stored registry, the one another caller stored, or
         // the new one.
         return linkedVcGroupRegistry;
      } catch (SessionDataContainerMissingException | SessionInvalidatedException | IllegalStateException ex) {
         // Session-layer failures all surface as NotAuthenticatedError, with the cause kept. The
         // NotAuthenticatedError thrown inside the try is not one of these types, so it passes
         // through unchanged.
         throw new NotAuthenticatedError(ex);
      }
   }

   /**
    * <p>Returns the Linked VC Group Registry that is represented by the given
    * HTTP session. If session is null, the current request's session will be
    * used if it already exists.
    *
    * <p>Must be used in
    * combination with SessionAwareTask or within a Spring MVC request handler -- e.g.,
    * VDR/Controller -- only, otherwise a NotAuthenticatedError is thrown.</p>
    *
    * @param session
    *       http session, null for using implicit Session
    * @return
    *       the LinkedVcGroupRegistry instance, guaranteed to be non-null
    * @throws NotAuthenticatedError
    *       if no session can be found or the session has been disabled.
    */
   public static LinkedVcGroupRegistry getLinkedVcGroupRegistry(HttpSession session) {
      if (session == null) {
         session = SessionUtil.getHttpSession(false);
      }

      // Unlike getService, a missing session is an error here, because callers are promised a
      // non-null registry.
      if (session == null) {
         _logger.error("The session is null:\n"
               + ExceptionUtil.getCurrentStackTrace());
         throw new NotAuthenticatedError();
      }
      // Checked here instead of passing null on, because getLinkedVcGroupRegistryByClientId treats
      // a null clientId as "use the current request session". Without this check, a passed session
      // lacking a client id would quietly resolve to a different session's registry.
      final String clientId = SessionUtil.getClientId(session);
      if (clientId == null) {
         _logger.error("The clientId is null:\n"
               + ExceptionUtil.getCurrentStackTrace());
         throw new NotAuthenticatedError();
      }

      return getLinkedVcGroupRegistryByClientId(clientId);
   }

   /**
    * <p>Returns the current Linked VC Group Registry that is represented by
    * the current http session if any.</p>
    *
    * <p>Must be used in
    * combination with SessionAwareTask or within a Spring MVC request handler -- e.g.,
    * VDR/Controller -- only, otherwise a NotAuthenticatedError is thrown.</p>
    *
    * @return
    *       The LinkedVcGroupRegistryInstance, guaranteed to be non-null
    * @throws NotAuthenticatedError
    *       if no session can be found.
    */
   public static LinkedVcGroupRegistry getLinkedVcGroupRegistry() {
      // A null clientId selects the fallback to the current request session inside the called
      // method.
      return getLinkedVcGroupRegistryByClientId(null);
   }

   /**
    * <p>Remove the Linked VC Group Registry that is represented by the passed
    * HTTP session.</p>
    *
    * <p>If session is null:</P>
    * <ul>
    * <li>it will use the current HTTP request session if any,
    * <li>if there is no current HTTP request session null is returned
    * </ul>
    *
    * @param session
    *       HTTP session used internally to generate the request context, if any
    * @return
    *       The removed LinkedVcGroupRegistry instance, null if not present
    */
   public static LinkedVcGroupRegistry removeLinkedVcGroupRegistry(HttpSession session) {
      // The cast assumes only a LinkedVcGroupRegistry is stored under this key. Any other type
      // fails with ClassCastException here.
      return (LinkedVcGroupRegistry) SessionUtil.removeData(LINKED_VC_GROUP_REGISTRY,
            session);
   }

   /**
    * <p>
    * Gets HTTP Session object of the current HTTP request
    * </p>
    * <p>
    * To avoid a NotAuthenticatedError when getting the SSO token using {@link AuthSessionUtil#getSsoToken(HttpSession)}, a Login Action must be applied.
    * </p>
    *
    * @param create
    *            if true and a session doesn't exists, it will create an
    *            HTTP Session.
    * @return The HTTP Session object, null otherwise.
    *
    * @see SessionUtil#getHttpSession(boolean)
    * @see AuthSessionUtil#getSsoToken()
    */
   public static HttpSession getHttpSession(boolean create) {
      return SessionUtil.getHttpSession(create);
   }

   /**
    * <p>
    * Gets HTTP Session object current HTTP request
    * </p>
    * <p>
    * To avoid a NotAuthenticatedError when getting the SSO token using {@link AuthSessionUtil#getSsoToken(HttpSession)}, a Login Action must be applied.
    * </p>
    *
    * @return The HTTP Session object.
    *
    * @throws IllegalStateException
    *             if HTTP Session is not present
    *
    * @see SessionUtil#getHttpSession()
    * @see AuthSessionUtil#getSsoToken()
    */
   public static HttpSession getHttpSession() {
      return SessionUtil.getHttpSession();
   }

   /**
    * Returns a client uuid by HTTP Session.
    *
    * @param session
    *           The http session.
    * @return a client uuid.
    */
   public static String getClientId(HttpSession session) {
      return SessionUtil.getClientId(session);
   }

   /**
    * Gets the data associated to the current HTTP request
    * or active Session Task.
    *
    * @param key
    *           the data key.
    * @return the generic data associated to the passed key.
    *
    * @see SessionUtil#getData(String)
    */
   public static <T> T getData(String key) {
      return SessionUtil.getData(key);
   }

   /**
    * Gets the data associated to the passed HTTP session.
    *
    * @param key
    *           the data key.
    * @param session
    *           The HTTP session used internally to generate
    *           the request context, if any.
    * @return the generic data associated to the passed key.
    *
    * @see SessionUtil#getData(String, HttpSession)
    */
   public static <T> T getData(String key, HttpSession session) {
      return SessionUtil.getData(key, session);
   }

   /**
    * Gets the data associated to the passed clientId.
    * <p>
    * This overload is intended to be used in situations where there is
    * no reliable current request or Session Task.
    *
    * @param key
    *           the data key.
    * @param clientId
    *           The identifier of the user session associated with the current
    *           http request.
    * @return the generic data associated to the passed key.
    *
    * @see SessionUtil#getData(String, String)
    */
   public static <T> T getData(String key, String clientId) {
      return SessionUtil.getData(key, clientId);
   }

   /**
    * Sets the data associated with the current HTTP request
    * or active Session Task.
    * <p>Overwrites existing data entry if any.
    *
    * @param key
    *           The key associated to the data.
    * @param data
    *           The data itself.
    *
    *
    * @see SessionUtil#setData(String, Object)
    */
   public static void setData(String key, Object data) {
      SessionUtil.setData(key, data);
   }

   /**
    * Sets the data associated with the current HTTP request
    * or active Session Task, with the option to overwrite mode.
    * <p>If overwrite is set to false and the given key is already associated
    * with some data, the existing data will not be overwritten.
    *
    * @param key
    *           The key associated to the data.
    * @param data
    *           The data itself.
    * @param isOverwrite
    *           Whether to overwrite an existing data entry if any
    *           for the given key.
    *
    * @see SessionUtil#setData(String, Object, boolean)
    */
   public static void setData(String key, Object data, boolean isOverwrite) {
      SessionUtil.setData(key, data, isOverwrite);
   }

   /**
    * Sets the data associated to the passed HTTP session.
    * <p>Overwrites existing data entry if any.
    *
    * @param key
    *           the The key associated to the data.
    * @param data
    *           the data itself.
    * @param session
    *           the underlying HTTP session or null. In the latter case, no
    *           action will happen except in tests or things which are obviously related
    *           to HttpSession principles.
    *
    * @see SessionUtil#getData(String, HttpSession)
    */
   public static void setData(String key, Object data, HttpSession session) {
      SessionUtil.setData(key, data, session);
   }

   /**
    * Sets the data associated to the passed HTTP session (null: the current one),
    * with the option to overwrite mode.
    * <p>If overwrite is set to false and the given key is already associated
    * with some data, the existing data will not be overwritten.
    *
    * @param key
    *           the The key associated to the data.
    * @param data
    *           the data itself.
    * @param session
    *           the underlying HTTP session or null for the current one.
    * @param isOverwrite
    *           Whether to overwrite an existing data entry if any
    *           for the given key.
    *
    * @see SessionUtil#setData(String, Object, HttpSession, boolean)
    */
   public static void setData(String key, Object data, HttpSession session, boolean isOverwrite) {
      SessionUtil.setData(key, data, session, isOverwrite);
   }

   /**
    * Sets the data associated to the passed clientId.
    * <p>Overwrites existing data entry if any.
    * <p>
    * This overload is intended to be used in situations where there is
    * no reliable current request or Session Task.
    *
    * @param key
    *           the The key associated to the data.
    * @param data
    *           the data itself.
    * @param clientId
    *           The identifier of the user session associated with the current
    *           http request.
    *
    * @see SessionUtil#setData(String, Object, String)
    */
   public static void setData(String key, Object data, String clientId) {
      SessionUtil.setData(key, data, clientId);
   }

   /**
    * Sets the data associated to the passed clientId, with
    * the option to overwrite mode.
    * <p>If overwrite is set to false and the given key is already associated
    * with some data, the existing data will not be overwritten.
    * <p>
    * This overload is intended to be used in situations where there is
    * no reliable current request or Session Task.
    *
    * @param key
    *           the The key associated to the data.
    * @param data
    *           the data itself.
    * @param clientId
    *           The identifier of the user session associated with the current
    *           http request.
    * @param isOverwrite
    *           Whether to overwrite an existing data entry if any
    *           for the given key.
    *
    * @see SessionUtil#setData(String, Object, String, boolean)
    */
   public static void setData(String key, Object data, String clientId, boolean isOverwrite) {
      SessionUtil.setData(key, data, clientId, isOverwrite);
   }

   /**
    * Returns the SAML token stored in the current HTTPSession or null if no SSO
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
    * <p>Prefer {@link AuthSessionUtil#getSsoToken(SsoDomain)} or
    * {@link AuthSessionUtil#getSsoToken(SsoDomain, String)}, and maybe {@link AuthSessionUtil#getAllSsoTokens()}
    * or {@link AuthSessionUtil#getAllSsoTokens(String)}.</p>
    *
    * @see #getHttpSession()
    * @throws NotAuthenticatedError
    *       if no session can be found or the session has been disabled.
    * @return
    *       the SAML token or null if no SamlToken was ever stored in this
    *       session.
    */
   public static SamlToken getSsoToken() {
      // The cast is required, because AuthSessionUtil.getSsoToken also has SsoDomain and String
      // overloads, so a bare null would be ambiguous.
      return AuthSessionUtil.getSsoToken((HttpSession) null);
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
    * <p>Prefer {@link AuthSessionUtil#getSsoToken(SsoDomain, HttpSession)}.</p>
    *
    * @see #getHttpSession()
    * @param session
    *       the HTTP session, or null for picking the implicit Session.
    * @return
    *       the SAML token or null if no SamlToken was ever stored in this
    *       session.
    */
   public static SamlToken getSsoToken(HttpSession session) {
      return AuthSessionUtil.getSsoToken(session);
   }

   /**
    * <p>Returns the SAML token stored in the session associated with the
    * passed clientId or null if no SSO token provider was installed in it.
    *
    * <p>
    * You should prefer using {@link AuthSessionUtil#getSsoToken(SsoDomain, String)}
    * </p>
    *
    * @see #getHttpSession()
    *
    * @param clientId
    *       non-null id associated with a session.
    * @return
    *       the SAML token or null if no SamlToken was ever stored in this
    *       session.
    */
   public static SamlToken getSsoToken(String clientId) {
      // Reads the local SSO domain only. The delegate validates clientId, so null throws
      // IllegalArgumentException instead of returning null.
      return AuthSessionUtil.getSsoToken(clientId);
   }

   /**
    * <p>Gets SAML token stored in the current HTTPSession for the vcService
    * represented by the passed service uuid.</p>
    *
    * <p>Must be used in combination with SessionAwareTask or within a Spring MVC request
    * handler (e.g., VDR/Controller), otherwise null is returned.</p>
    *
    * @param serviceUuid
    *           non null service uuid
    * @return
    *           SAML token stored in the current HTTPSession, null if no
    *           token was found.
    */
   public static SamlToken getToken(String serviceUuid) {
      if (serviceUuid == null) {
         return null;
      }

      // Resolves through the current request session only. Outside a request or Session Task this
      // is null, and so is the result.
      VcService vcService = getService(serviceUuid);
      if (vcService == null) {
         return null;
      }

      // The token is read for the service's own SSO domain, not the local one. The provider comes
      // from the current session.
      return AuthSessionUtil.getSsoToken(vcService.getSsoDomain());
   }
}
