package com.vmware.vise.vim.security.sso;

import com.vmware.sso.tokenmgmt.SsoDomain;

import java.util.Map;

/**
 * Finds the SSO servers.
 */
public interface SsoLocator {

   /**
    * @return the SSO server information of the local SSO domain
    * @throws Exception when the information cannot be retrieved
    */
   SsoServerInfo getSsoServerInfo() throws Exception;

   /**
    * @return the SSO server information per SSO domain
    * @throws Exception when the information cannot be retrieved
    */
   Map<SsoDomain, SsoServerInfo> getSsoServerInfos() throws Exception;
}
