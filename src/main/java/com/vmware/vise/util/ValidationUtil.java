package com.vmware.vise.util;

/**
 * Argument validation helpers.
 */
public final class ValidationUtil {

   private ValidationUtil() {
   }

   /**
    * Checks that no parameter is null.
    *
    * @param params the parameters to check
    * @throws IllegalArgumentException when a parameter is null
    */
   public static void paramsNotNull(Object... params) {
      if (params == null) {
         throw new IllegalArgumentException("params is null");
      }
      for (int i = 0; i < params.length; i++) {
         if (params[i] == null) {
            throw new IllegalArgumentException("Parameter " + i + " is null");
         }
      }
   }

   /**
    * Returns the value when it is not null.
    *
    * @param value the value to check
    * @param message the message of the exception
    * @return the value
    * @throws IllegalArgumentException with the message when the value is null
    */
   public static <T> T notNull(T value, String message) {
      if (value == null) {
         throw new IllegalArgumentException(message);
      }
      return value;
   }
}
