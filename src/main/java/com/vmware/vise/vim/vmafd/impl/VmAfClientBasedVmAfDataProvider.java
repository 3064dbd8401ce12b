/*
 * Asks a newly made authentication framework daemon client for the domain controller on every
 * call, and turns any failure into null after logging it at debug level, so callers get the
 * interface's "unknown" answer instead of an exception.
 */
package com.vmware.vise.vim.vmafd.impl;

import com.vmware.sso.tokenmgmt.SsoDomain;
import com.vmware.vise.vim.vmafd.VmAfDataProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import standin.VmAfClient;

/**
 * A {@link VmAfDataProvider} that asks the authentication framework daemon's client.
 */
public class VmAfClientBasedVmAfDataProvider implements VmAfDataProvider {

   private static final Log _logger = LogFactory.getLog(VmAfClientBasedVmAfDataProvider.class);

   @Override
   public String getDomainController(String host, SsoDomain ssoDomain) {
      try {
         return new VmAfClient().getDomainController();
      } catch (Exception e) {
         // The host appears only in this message; the client call itself takes neither the host
         // nor the SSO domain.
         _logger.debug("No domain controller known for " + host, e);
         return null;
      }
   }
}
