/*
 * Resolves the user's locale from a request parameter, session data or the request itself, checks
 * it against locales listed in an XML manifest, and expands ${key} placeholders in strings through
 * a MessageLocalizer. SessionUtil data holds the chosen locale and a per-session ResourceManager,
 * which the getString overloads build lazily from getLocale(). The parsed manifest is kept in a
 * static AtomicReference shared by every caller of getVerifiedAppLocale.
 */
package com.vmware.vise.util.i18n;

import com.vmware.vise.util.DocumentBuilderFactorySource;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.session.SessionUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A class helper for generating localized messages
 */
public class ResourceUtil {
   /**
    * Key under which getResourceManager stores the per-session ResourceManager in SessionUtil
    * data.
    */
   public static final String RESOURCE_MANAGER_KEY = "resourceManager";
   /**
    * Used both as a SessionUtil data key and as an HttpSession attribute name;
    * getLocale(HttpSession) copies the attribute into the data when only the attribute holds a
    * locale.
    */
   public static final String APPLICATION_LOCALE_KEY = "applicationLocale";
   private static final String LOCALE_QUERY_PARAM = "locale";

   public static final Locale DEFAULT_LOCALE = new Locale("en", "US");
   private static final String RESOURCE_MANIFEST_URI = "config/resources.xml";
   private static final String LOCALIZATION_KEY_PREFIX = "${";
   private static final String LOCALIZATION_KEY_SUFFIX = "}";
   private static final Log _logger = LogFactory.getLog(ResourceUtil.class);
   private static final DocumentBuilderFactorySource _builderFactorySource = DocumentBuilderFactorySource.INSTANCE;
   /**
    * Stays null until the first getVerifiedAppLocale call parses the manifest.
    */
   private static final AtomicReference<Document> cachedDoc = new AtomicReference<Document>(null);

   public static String getString(String key,
                                 String identifier,
                                 ClassLoader classLoader) {
      return getResourceManager().getString(key, identifier, classLoader);
   }

   public static String getString(String key, String identifier) {
      return getResourceManager().getString(key, identifier, null);
   }

   public static String getString(String key,
                                 String bundleName,
                                 String[] msgArgs,
                                 ClassLoader classLoader) {
      return getResourceManager().getString(key, bundleName, msgArgs, classLoader);
   }

   /**
    * Precedence is a non-empty "locale" query parameter, then a locale stored in the session, then
    * the request's own locale. For example "?locale=de_DE" yields Locale("de","DE").
    * req.getSession() creates a session when none exists.
    */
   public static Locale getLocale(HttpServletRequest req) {
      Locale applicationLocale = null;
      String localeValue = req.getParameter(LOCALE_QUERY_PARAM);

      if (localeValue != null && !localeValue.isEmpty()) {
         return parseLocale(localeValue);
      }

      // Peek at session to see if there is a locale.
      applicationLocale = getLocale(req.getSession());

      // Found in session
      if (applicationLocale != null) {
         return applicationLocale;
      }

      // Fall back to the request's locale.
      return req.getLocale();
   }

   /**
    * Looks up the current session through SessionUtil and falls back to en_US when it holds no
    * locale.
    */
   public static Locale getLocale() {
      Locale loc = getLocale((HttpSession) null);

      if (loc != null) {
         return loc;
      }

      return DEFAULT_LOCALE;
   }

   /**
    * Checks SessionUtil data first, then the HttpSession attribute, using the current session when
    * null is passed. A locale found only as an attribute is written back into the data so the next
    * lookup hits the first branch. Returns null when neither place holds one.
    */
   private static Locale getLocale(HttpSession session) {
      Locale result = SessionUtil.getData(APPLICATION_LOCALE_KEY, session);

      if (result != null) {
         return result;
      }

      HttpSession httpSession = session;

      if (session == null) {
         httpSession = SessionUtil.getHttpSession();
      }

      if (httpSession != null) {
         result = (Locale)httpSession.getAttribute(APPLICATION_LOCALE_KEY);

         if (result != null) {
            SessionUtil.setData(APPLICATION_LOCALE_KEY, result, httpSession, false);
         }
      }

      return result;
   }

   /**
    * Stores the resolved locale in both places that getLocale(HttpSession) reads, so later lookups
    * succeed from either.
    */
   public static void extractAndSaveLocale(HttpServletRequest req) {
      Locale result = getLocale(req);

      HttpSession httpSession = req.getSession();
      SessionUtil.setData(APPLICATION_LOCALE_KEY, result,
            httpSession, false);

      httpSession.setAttribute(APPLICATION_LOCALE_KEY, result);
   }

   /**
    * An exact match on Locale.toString() wins and ends the inner loop. Otherwise the first entry
    * whose lang attribute, or parsed language, equals the application language is kept. Example:
    * application locale fr_CA with a manifest listing fr_FR then fr_CA gives fr_FR first, then
    * fr_CA replaces it on the exact match.
    */
   public static Locale getVerifiedAppLocale(HttpServletRequest request) {
      Locale result = null;
      Locale applicationLocale = getLocale(request);

      try {
         Document doc = getLocaleDocument(request);
         NodeList localeNodes = doc.getElementsByTagName("locales");

         for (int i = 0; i < localeNodes.getLength(); i++) {
            Node currLocaleNode = localeNodes.item(i);
            NodeList localeNodeChildren = currLocaleNode.getChildNodes();

            for (int c = 0; c < localeNodeChildren.getLength(); c++) {
               Node localeNode = localeNodeChildren.item(c);

               if (localeNode.getNodeType() == Node.ELEMENT_NODE) {
                  // Only element children count, so whitespace text nodes between entries are
                  // skipped.
                  String locale = localeNode.getTextContent().trim();

                  if (!locale.isEmpty()) {

                     if (applicationLocale.toString().equals(locale)) {
                        result = applicationLocale;
                        break;
                     }

                     if (result == null) {
                        String lang = null;
                        if (localeNode.hasAttributes()) {
                           Node lng = localeNode.getAttributes().getNamedItem(
                                 "lang");
                           if (lng != null) {
                              lang = lng.getTextContent().trim();
                           }
                        }

                        if (lang == null) {
                           Locale currLocale = parseLocale(locale);

                           lang = currLocale.getLanguage();
                        }

                        if ((lang != null)
                           && lang.equals(applicationLocale.getLanguage())) {
                           result = parseLocale(locale);
                        }
                     }
                  }
               }
            }
         }
      } catch (Exception  e) {
         // Any failure reading or parsing the manifest is logged and the result falls back to
         // DEFAULT_LOCALE.
         _logger.error(e.getMessage(), e);
      }

      if (result == null) {
         result = DEFAULT_LOCALE;
      }

      return result;
   }

   /**
    * Two threads may both parse on first use; compareAndSet keeps the first stored document, while
    * each thread returns its own parse.
    */
   private static Document getLocaleDocument(HttpServletRequest request)
   throws SAXException, IOException {
      Document cached = cachedDoc.get();

      if (cached == null) {
         DocumentBuilder docBuilder = _builderFactorySource.createDocumentBuilder();

         Document retrieved = docBuilder.parse(request.getServletContext().getResourceAsStream(
               RESOURCE_MANIFEST_URI));

         cachedDoc.compareAndSet(null, retrieved);
         cached = retrieved;
      }

      return cached;
   }

   /**
    * The manager is built once per session with the locale current at that moment; a later locale
    * change does not rebuild a stored manager.
    */
   private static ResourceManager getResourceManager() {
      ResourceManager result = SessionUtil.getData(RESOURCE_MANAGER_KEY);

      if (result == null) {
         Locale applicationLocale = getLocale();

         result = I18nFactory.newResourceManager(applicationLocale);

         SessionUtil.setData(RESOURCE_MANAGER_KEY, result, false);
      }

      return result;
   }

   /**
    * Scans left to right for ${key}, taking the key up to the first following "}" and replacing
    * the whole placeholder with the localizer's message, or with nothing when the message is null.
    * Example: "a${x}b" with x mapped to "X" gives "aXb". A string with no placeholder is returned
    * as the same instance. Errors report a 1-based position in the text and a 0-based offset.
    */
   public static String localizeString(String str, MessageLocalizer localizer)
         throws ParseException {

      if (str == null) {
         return null;
      }

      // Without a localizer the original string is returned.
      if (localizer == null) {
         return str;
      }

      int len = str.length();
      int endIdx = 0;
      int idx = 0;
      StringBuilder buff = new StringBuilder(len + 50);

      while (idx < len) {
         int prefixIdx = str.indexOf(LOCALIZATION_KEY_PREFIX,
               idx);

         if (prefixIdx >= 0) {
            int keyStartIdx = prefixIdx + LOCALIZATION_KEY_PREFIX.length();
            // For "a${x}b", prefixIdx is 1, keyStartIdx is 3 and endIdx is 4, so the key is "x".
            // A missing suffix gives -1.
            endIdx = str.indexOf(LOCALIZATION_KEY_SUFFIX, keyStartIdx);

            // keyStartIdx is at least 2, so any found suffix index is positive; this is just a
            // found test.
            if (endIdx > 0) {
               if (endIdx == keyStartIdx) {
                  throw new ParseException("Empty key detected at position "
                     + (prefixIdx + 1) + " in: " + str, prefixIdx);
               }

               String currKey = str.substring(keyStartIdx, endIdx);
               String msg = localizer.getMessage(currKey);

               if (msg == null) {
                  // No key - substitute with the empty string.
                  msg = "";
               }

               buff.append(str.substring(idx, prefixIdx)).append(msg);
               // Moves past "}"; when that reaches the end of the string the loop exits with buff
               // complete.
               idx = endIdx + LOCALIZATION_KEY_SUFFIX.length();
            } else {
               throw new ParseException("Non-terminated message key detected "
                     + "at position " + (prefixIdx + 1) + " in: " + str, prefixIdx);
            }
         } else if (idx == 0) {
            // Original string
            return str;
         } else {
            // Appends the text after the last placeholder.
            buff.append(str.substring(idx));
            break;
         }
      }

      return buff.toString();
   }


   /* Wraps the string in localizable tags.
    * This does not parse recursively / in depth, but rather takes 'as-is'
    */
   public static String wrapIntoLocalizableTags(String str) {
      if (StringUtil.isNullOrEmpty(str)) {
         return str;
      }

      // For example "title" becomes "${title}", which localizeString turns back into a lookup of
      // "title".
      return LOCALIZATION_KEY_PREFIX + str + LOCALIZATION_KEY_SUFFIX;
   }

   /**
    * "en_US" and "en-US" both give Locale("en","US"). A tag that does not split into exactly two
    * parts, such as "fr" or "zh-Hant-TW", is passed whole as the language.
    */
   public static Locale parseLocale(String tag) {
      Locale currLocale = null;
      String normalizedTag = tag.replace('_', '-');
      String[] split = normalizedTag.split("-");

      if (split.length == 2) {
         currLocale = new Locale(split[0], split[1]);
      } else {
         currLocale = new Locale(normalizedTag);
      }

      return currLocale;
   }
}
