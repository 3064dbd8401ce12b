package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * Access to managed objects of the VC services of the current session.
 */
public class ManagedObjectUtil {

   /**
    * Returns the managed object for a reference, made by the VC service of the reference's server
    * guid.
    *
    * @param ref the reference
    * @return the managed object, or null when the session knows no such service
    */
   public static ManagedObject getManagedObject(ManagedObjectReference ref) {
      VcService vcService = VimSessionUtil.getService(ref.getServerGuid());
      if (vcService == null) {
         return null;
      }
      return vcService.getManagedObject(ref);
   }
}
