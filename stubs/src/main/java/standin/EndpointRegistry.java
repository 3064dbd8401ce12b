/*
 * Stand-in support, not a product library: an in-process registry in which the stand-in servers
 * of this project (SSO, lookup, VC) bind themselves at their URLs, so that the client
 * replacements in stubs/ reach them without a network.
 */
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Endpoints bound by URL. A URL is matched as text, without a trailing slash.
 */
public final class EndpointRegistry {

   private static final Map<String, Object> _endpoints = new ConcurrentHashMap<>();

   private EndpointRegistry() {
   }

   /**
    * Binds an endpoint at a URL, replacing any endpoint bound there before.
    */
   public static void bind(String url, Object endpoint) {
      _endpoints.put(key(url), endpoint);
   }

   /**
    * Removes the endpoint bound at a URL, if any.
    */
   public static void unbind(String url) {
      _endpoints.remove(key(url));
   }

   /**
    * @return the endpoint bound at the URL, or null when nothing is bound there
    */
   public static Object lookup(String url) {
      return url == null ? null : _endpoints.get(key(url));
   }

   private static String key(String url) {
      return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
   }
}
