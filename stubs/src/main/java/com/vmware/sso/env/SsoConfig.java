/*
 * Working replacement of an outside library (SSO token management client): SSO feature
 * switches.
 */
package com.vmware.sso.env;

/**
 * SSO feature switches, read from System properties.
 */
public final class SsoConfig {

   /**
    * System property that turns the multi-domain functionality on ("true").
    */
   public static final String MULTI_DOMAIN_PROPERTY = "sso.multiDomain.enabled";

   private SsoConfig() {
   }

   /**
    * @return true when {@link #MULTI_DOMAIN_PROPERTY} is "true"; false by default
    */
   public static boolean isMultiDomainFunctionalityEnabled() {
      return Boolean.getBoolean(MULTI_DOMAIN_PROPERTY);
   }
}
