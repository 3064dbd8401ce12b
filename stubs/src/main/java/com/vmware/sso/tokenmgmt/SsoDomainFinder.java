/*
 * Working replacement of an outside library (SSO token management client): the data describing
 * an SSO domain as registered in the lookup service.
 */
package com.vmware.sso.tokenmgmt;

/**
 * Holder of the SSO domain data type.
 */
public final class SsoDomainFinder {

   private SsoDomainFinder() {
   }

   /**
    * The id and name of an SSO domain as found in a service registration.
    */
   public static final class SsoDomainData {

      private final String _id;
      private final String _name;

      /**
       * @param id the domain id
       * @param name the domain name, may be null
       */
      public SsoDomainData(String id, String name) {
         _id = id;
         _name = name;
      }

      /**
       * @return the domain id
       */
      public String getId() {
         return _id;
      }

      /**
       * @return the domain name, may be null
       */
      public String getName() {
         return _name;
      }
   }
}
