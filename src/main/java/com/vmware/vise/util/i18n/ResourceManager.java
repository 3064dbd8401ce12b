package com.vmware.vise.util.i18n;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads localized strings from resource bundles for one locale.
 */
public class ResourceManager implements Serializable {

   private static final long serialVersionUID = 1L;

   private final Locale _locale;

   /**
    * @param locale the locale of the messages
    */
   public ResourceManager(Locale locale) {
      _locale = locale;
   }

   /**
    * @param key the message key
    * @param bundleName the base name of the bundle
    * @param classLoader the loader of the bundle; null means this library's loader
    * @return the message, or null when the bundle or the key is missing
    */
   public String getString(String key, String bundleName, ClassLoader classLoader) {
      if (key == null || bundleName == null) {
         return null;
      }
      ClassLoader loader = classLoader != null ? classLoader : ResourceManager.class.getClassLoader();
      try {
         return ResourceBundle.getBundle(bundleName, _locale, loader).getString(key);
      } catch (MissingResourceException e) {
         return null;
      }
   }

   /**
    * @param key the message key
    * @param bundleName the base name of the bundle
    * @param args the arguments of the message pattern
    * @param classLoader the loader of the bundle; null means this library's loader
    * @return the formatted message, or null when the bundle or the key is missing
    */
   public String getString(String key, String bundleName, String[] args, ClassLoader classLoader) {
      String pattern = getString(key, bundleName, classLoader);
      if (pattern == null) {
         return null;
      }
      return new MessageFormat(pattern, _locale).format(args == null ? new Object[0] : args);
   }
}
