package com.vmware.vise.vim.lookup.impl;

/**
 * The data of the host the lookup service runs on.
 */
public interface LookupServiceLocator {

   /**
    * @return the LDU guid of the local host
    */
   String getLocalHostLduGuid();

   /**
    * @return the host id of the local host
    */
   String getLocalHostId();
}
