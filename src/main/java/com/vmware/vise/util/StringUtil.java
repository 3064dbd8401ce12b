package com.vmware.vise.util;

import javax.annotation.Nullable;

/**
 * String helpers.
 */
public final class StringUtil {

   private StringUtil() {
   }

   /**
    * @param str the string to check
    * @return true when the string is null, empty or only whitespace
    */
   public static boolean isNullOrWhitespace(@Nullable String str) {
      return str == null || str.trim().isEmpty();
   }

   /**
    * @param str the string to check
    * @return true when the string is null or empty
    */
   public static boolean isNullOrEmpty(@Nullable String str) {
      return str == null || str.isEmpty();
   }

   /**
    * Parses "true" or "false" in any case, ignoring surrounding whitespace.
    *
    * @param str the text to parse
    * @return TRUE or FALSE, or null when the text is neither
    */
   @Nullable
   public static Boolean parseBoolean(@Nullable String str) {
      if (str == null) {
         return null;
      }
      String value = str.trim();
      if ("true".equalsIgnoreCase(value)) {
         return Boolean.TRUE;
      }
      if ("false".equalsIgnoreCase(value)) {
         return Boolean.FALSE;
      }
      return null;
   }
}
