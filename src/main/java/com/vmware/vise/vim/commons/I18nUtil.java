package com.vmware.vise.vim.commons;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Localized strings of this library's own message bundle.
 */
public class I18nUtil {

   /**
    * The message bundle shipped with the library.
    */
   private static final String BUNDLE_NAME = "com.vmware.vise.vim.commons.messages";

   /**
    * Returns the string for the given key in the current session's locale.
    *
    * @param key the message key
    * @return the localized string, or null if the key is missing
    */
   public static String getLocalizedString(String key) {
      return ResourceUtil.getString(key, BUNDLE_NAME);
   }
}
