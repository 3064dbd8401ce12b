package com.vmware.vise.util;

/**
 * A version, kept as its text.
 */
public class Version {

   private final String _version;

   /**
    * @param version the version text, may be null
    */
   public Version(String version) {
      _version = version;
   }

   /**
    * @return the version text, or null when none was given
    */
   @Override
   public String toString() {
      return _version;
   }
}
