package com.vmware.vise.util.i18n;

/**
 * Looks up localized messages by key.
 */
public interface MessageLocalizer {

   /**
    * @param key the message key
    * @return the localized message, or null when there is none
    */
   String getMessage(String key);
}
