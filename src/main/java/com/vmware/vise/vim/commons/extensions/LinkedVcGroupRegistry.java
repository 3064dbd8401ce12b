package com.vmware.vise.vim.commons.extensions;

import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

/**
 * The linked VC groups of a session.
 */
public interface LinkedVcGroupRegistry {

   /**
    * @return the groups of the session, an empty array when none
    */
   LinkedVcGroup[] getLinkedVcGroups();

   /**
    * @param serviceUuid a service guid
    * @return the group holding the service with that guid, or null
    */
   LinkedVcGroup getLinkedGroupByServiceUuid(String serviceUuid);

   /**
    * @return the utilities of the registry
    */
   Utils getUtils();

   /**
    * Utilities of a registry.
    */
   interface Utils {

      /**
       * @return the groups connected at start-up rather than by a user's login
       */
      LinkedVcGroup[] getStartupLinkedVcGroups();
   }
}
