package com.vmware.vise.util.i18n;

import java.util.Locale;

/**
 * Creates localization objects.
 */
public final class I18nFactory {

   private I18nFactory() {
   }

   /**
    * @param locale the locale of the messages
    * @return a resource manager for the locale
    */
   public static ResourceManager newResourceManager(Locale locale) {
      return new ResourceManager(locale);
   }
}
