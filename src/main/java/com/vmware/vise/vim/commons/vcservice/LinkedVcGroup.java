package com.vmware.vise.vim.commons.vcservice;

import java.util.Arrays;
import java.util.List;

/**
 * A group of linked VC services.
 */
public class LinkedVcGroup {

   private final List<VcService> _vcServices;

   /**
    * @param vcServices the services of the group
    */
   public LinkedVcGroup(VcService... vcServices) {
      _vcServices = Arrays.asList(vcServices);
   }

   /**
    * @return the services of the group
    */
   public List<VcService> getVcServices() {
      return _vcServices;
   }

   /**
    * @param uuid a service guid
    * @return the service of the group with that guid, or null
    */
   public VcService getVcService(String uuid) {
      for (VcService vcService : _vcServices) {
         if (vcService.getServiceGuid().equals(uuid)) {
            return vcService;
         }
      }
      return null;
   }
}
