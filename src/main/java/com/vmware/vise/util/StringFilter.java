package com.vmware.vise.util;

/**
 * Decides which strings are kept.
 */
public interface StringFilter {

   /**
    * @param str the string to test
    * @return true to keep the string
    */
   boolean accept(String str);
}
