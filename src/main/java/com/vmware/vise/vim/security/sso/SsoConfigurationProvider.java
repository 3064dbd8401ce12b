package com.vmware.vise.vim.security.sso;

/**
 * Provides the SSO configuration; handed in by the caller.
 */
public interface SsoConfigurationProvider {

   /**
    * @return the accepted clock difference to the SSO server, in seconds
    */
   long getClockToleranceInSeconds();
}
