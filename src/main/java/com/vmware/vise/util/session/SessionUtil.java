package com.vmware.vise.util.session;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Per-session data kept outside the HTTP session.
 * <p>
 * A session gets a client id and an empty data container the first time data is stored through
 * it. The containers live in one process-wide map from client id to data; a container is removed
 * when its session is invalidated. The current request is the one Spring binds to the thread.
 */
public final class SessionUtil {

   private static final Log _logger = LogFactory.getLog(SessionUtil.class);

   private static final String CLIENT_ID_ATTRIBUTE = SessionUtil.class.getName() + ".clientId";

   private static final ConcurrentMap<String, ConcurrentMap<String, Object>> _containers =
         new ConcurrentHashMap<>();

   /** Guards the creation of client ids, so a session never gets two. */
   private static final Object _creationLock = new Object();

   private SessionUtil() {
   }

   /**
    * @return the session of the current request, created if it has none; null when there is no
    *         current request
    */
   @Nullable
   public static HttpSession getHttpSession() {
      return getHttpSession(true);
   }

   /**
    * @param create whether to create a session when the current request has none
    * @return the session of the current request; null when there is no current request, or when
    *         it has no session and create is false
    */
   @Nullable
   public static HttpSession getHttpSession(boolean create) {
      RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
      if (!(attributes instanceof ServletRequestAttributes)) {
         return null;
      }
      return ((ServletRequestAttributes) attributes).getRequest().getSession(create);
   }

   /**
    * @param session the session; null means the current request's session
    * @return the client id of the session, or null when there is no session or it has no id
    * @throws SessionInvalidatedException when the session has been invalidated
    */
   @Nullable
   public static String getClientId(@Nullable HttpSession session) {
      HttpSession target = session != null ? session : getHttpSession(false);
      if (target == null) {
         return null;
      }
      Object binding;
      try {
         binding = target.getAttribute(CLIENT_ID_ATTRIBUTE);
      } catch (IllegalStateException e) {
         throw invalidated(e);
      }
      return binding instanceof ClientIdBinding ? ((ClientIdBinding) binding)._clientId : null;
   }

   /**
    * @param key the data key
    * @return the value stored in the current session, or null when there is none
    */
   public static <T> T getData(String key) {
      return getData(key, (HttpSession) null);
   }

   /**
    * @param key the data key
    * @param session the session; null means the current request's session
    * @return the value stored in the session, or null when there is no session, client id or value
    * @throws SessionInvalidatedException when the session has been invalidated
    */
   @SuppressWarnings("unchecked")
   public static <T> T getData(String key, @Nullable HttpSession session) {
      ConcurrentMap<String, Object> container =
            getContainer(session != null ? session : getHttpSession(false), false);
      return container == null ? null : (T) container.get(key);
   }

   /**
    * @param key the data key
    * @param clientId the client id; null means the current session's
    * @return the value stored for the client, or null when there is none
    * @throws SessionDataContainerMissingException when the client has no data container
    */
   @SuppressWarnings("unchecked")
   public static <T> T getData(String key, @Nullable String clientId) {
      return (T) getContainer(clientId).get(key);
   }

   /**
    * Stores a value in the current session, replacing an existing one. Without a current request
    * nothing happens.
    *
    * @param key the data key
    * @param data the value; null removes the key
    */
   public static void setData(String key, Object data) {
      setData(key, data, (HttpSession) null, true);
   }

   /**
    * Stores a value in the current session. Without a current request nothing happens.
    *
    * @param key the data key
    * @param data the value; null removes the key when overwriting
    * @param isOverwrite whether to replace an existing value
    */
   public static void setData(String key, Object data, boolean isOverwrite) {
      setData(key, data, (HttpSession) null, isOverwrite);
   }

   /**
    * Stores a value in the session, replacing an existing one.
    *
    * @param key the data key
    * @param data the value; null removes the key
    * @param session the session; null means the current request's session
    */
   public static void setData(String key, Object data, @Nullable HttpSession session) {
      setData(key, data, session, true);
   }

   /**
    * Stores a value in the session. With a null session and no current request nothing happens.
    *
    * @param key the data key
    * @param data the value; null removes the key when overwriting
    * @param session the session; null means the current request's session
    * @param isOverwrite whether to replace an existing value
    * @throws SessionInvalidatedException when the session has been invalidated
    */
   public static void setData(String key, Object data, @Nullable HttpSession session,
         boolean isOverwrite) {
      HttpSession target = session != null ? session : getHttpSession();
      if (target == null) {
         return;
      }
      put(getContainer(target, true), key, data, isOverwrite);
   }

   /**
    * Stores a value for the client, replacing an existing one.
    *
    * @param key the data key
    * @param data the value; null removes the key
    * @param clientId the client id; null means the current session's
    * @throws SessionDataContainerMissingException when the client has no data container
    */
   public static void setData(String key, Object data, @Nullable String clientId) {
      setData(key, data, clientId, true);
   }

   /**
    * Stores a value for the client.
    *
    * @param key the data key
    * @param data the value; null removes the key when overwriting
    * @param clientId the client id; null means the current session's
    * @param isOverwrite whether to replace an existing value
    * @throws SessionDataContainerMissingException when the client has no data container
    */
   public static void setData(String key, Object data, @Nullable String clientId,
         boolean isOverwrite) {
      put(getContainer(clientId), key, data, isOverwrite);
   }

   /**
    * Stores a value for the client only when none is there.
    *
    * @param key the data key
    * @param data the non-null value
    * @param clientId the client id; null means the current session's
    * @param unused has no effect
    * @return the value that was there, or null when the given one was stored
    * @throws SessionDataContainerMissingException when the client has no data container
    */
   public static Object setDataIfAbsent(String key, Object data, @Nullable String clientId,
         boolean unused) {
      return getContainer(clientId).putIfAbsent(key, data);
   }

   /**
    * @param key the data key
    * @param session the session; null means the current request's session
    * @return the removed value, or null when there was none
    * @throws SessionInvalidatedException when the session has been invalidated
    */
   public static Object removeData(String key, @Nullable HttpSession session) {
      ConcurrentMap<String, Object> container =
            getContainer(session != null ? session : getHttpSession(false), false);
      return container == null ? null : container.remove(key);
   }

   /**
    * @return the SHA-256 hex digest of the current session's id, for logs; null when there is no
    *         session
    */
   @Nullable
   public static String getHashedSessionId() {
      HttpSession session = getHttpSession(false);
      if (session == null) {
         return null;
      }
      try {
         byte[] digest = MessageDigest.getInstance("SHA-256")
               .digest(session.getId().getBytes(StandardCharsets.UTF_8));
         return HexFormat.of().formatHex(digest);
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException("SHA-256 is not available", e);
      }
   }

   private static ConcurrentMap<String, Object> getContainer(@Nullable String clientId) {
      String id = clientId != null ? clientId : getClientId((HttpSession) null);
      ConcurrentMap<String, Object> container = id == null ? null : _containers.get(id);
      if (container == null) {
         throw new SessionDataContainerMissingException(
               "No session data container for the client id");
      }
      return container;
   }

   private static ConcurrentMap<String, Object> getContainer(@Nullable HttpSession session,
         boolean create) {
      if (session == null) {
         return null;
      }
      String clientId = getClientId(session);
      if (clientId == null && create) {
         synchronized (_creationLock) {
            clientId = getClientId(session);
            if (clientId == null) {
               clientId = UUID.randomUUID().toString();
               _containers.put(clientId, new ConcurrentHashMap<String, Object>());
               try {
                  session.setAttribute(CLIENT_ID_ATTRIBUTE, new ClientIdBinding(clientId));
               } catch (IllegalStateException e) {
                  _containers.remove(clientId);
                  throw invalidated(e);
               }
               _logger.debug("Created a session data container");
            }
         }
      }
      if (clientId == null) {
         return null;
      }
      ConcurrentMap<String, Object> container = _containers.get(clientId);
      if (container == null && create) {
         // The id is bound but its container is gone: the session is being invalidated.
         throw new SessionInvalidatedException("The session data container was removed", null);
      }
      return container;
   }

   private static void put(ConcurrentMap<String, Object> container, String key, Object data,
         boolean isOverwrite) {
      if (data == null) {
         if (isOverwrite) {
            container.remove(key);
         }
      } else if (isOverwrite) {
         container.put(key, data);
      } else {
         container.putIfAbsent(key, data);
      }
   }

   private static SessionInvalidatedException invalidated(IllegalStateException e) {
      return new SessionInvalidatedException("The HTTP session has been invalidated", e);
   }

   /**
    * The session attribute holding the client id; removes the container when it leaves the
    * session, including on invalidation.
    */
   private static final class ClientIdBinding implements HttpSessionBindingListener {

      private final String _clientId;

      ClientIdBinding(String clientId) {
         _clientId = clientId;
      }

      @Override
      public void valueUnbound(HttpSessionBindingEvent event) {
         _containers.remove(_clientId);
         _logger.debug("Removed a session data container");
      }
   }
}
