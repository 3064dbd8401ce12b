package com.vmware.vise.vim.lookup;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vise.vim.lookup.impl.LookupServiceLocator;

/**
 * The lookup service of the environment; handed in by the caller.
 */
public interface LookupService {

   /**
    * @return the URL of the lookup service
    */
   String getServiceUrl();

   /**
    * @param filter what to look for
    * @return the matching service registrations
    */
   ServiceRegistration.Info[] getServiceRegistrationInfos(ServiceRegistration.Filter filter);

   /**
    * @return the locator of the local host's data, or null when none
    */
   LookupServiceLocator getLocator();
}
