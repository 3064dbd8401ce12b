package com.vmware.vise.vim.commons;

import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * Helpers for {@link VcService} instances.
 */
public class VcServiceUtil {

   /**
    * @param vcService the service
    * @return the URL of the service
    */
   public static String getServiceUrl(VcService vcService) {
      return vcService.getServiceUrl();
   }
}
