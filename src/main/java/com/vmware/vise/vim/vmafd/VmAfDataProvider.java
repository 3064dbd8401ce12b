package com.vmware.vise.vim.vmafd;

import com.vmware.sso.tokenmgmt.SsoDomain;

/**
 * Data of the authentication framework daemon of a host.
 */
public interface VmAfDataProvider {

   /**
    * @param host the host to ask
    * @param ssoDomain the SSO domain
    * @return the host name of the domain controller, or null when unknown
    */
   String getDomainController(String host, SsoDomain ssoDomain);
}
