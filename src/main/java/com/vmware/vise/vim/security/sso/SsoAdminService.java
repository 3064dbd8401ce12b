package com.vmware.vise.vim.security.sso;

import com.vmware.vim.binding.sso.admin.ComputerManagementService;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.IdentitySourceManagementService;
import com.vmware.vim.binding.sso.admin.LockoutPolicyService;
import com.vmware.vim.binding.sso.admin.PasswordPolicyService;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService;
import com.vmware.vim.binding.sso.admin.PrincipalManagementService;
import com.vmware.vim.binding.sso.admin.RoleManagementService;
import com.vmware.vim.binding.sso.admin.SystemManagementService;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;

/**
 * A logged-in session with the SSO admin server, giving stubs of its services.
 */
public interface SsoAdminService {

   /**
    * @return the configuration management service
    * @throws SsoServiceException when the service cannot be reached
    */
   ConfigurationManagementService getConfigurationManagementService()
         throws SsoServiceException;

   /**
    * @return the identity source management service
    * @throws SsoServiceException when the service cannot be reached
    */
   IdentitySourceManagementService getIdentitySourceManagementService()
         throws SsoServiceException;

   /**
    * @return the password policy service
    * @throws SsoServiceException when the service cannot be reached
    */
   PasswordPolicyService getPasswordPolicyService() throws SsoServiceException;

   /**
    * @return the principal discovery service
    * @throws SsoServiceException when the service cannot be reached
    */
   PrincipalDiscoveryService getPrincipalDiscoveryService() throws SsoServiceException;

   /**
    * @return the principal management service
    * @throws SsoServiceException when the service cannot be reached
    */
   PrincipalManagementService getPrincipalManagementService() throws SsoServiceException;

   /**
    * @return the role management service
    * @throws SsoServiceException when the service cannot be reached
    */
   RoleManagementService getRoleManagementService() throws SsoServiceException;

   /**
    * Ends the session and releases its client.
    *
    * @throws SsoServiceException when the logout fails
    */
   void logout() throws SsoServiceException;

   /**
    * @return the lockout policy service
    * @throws SsoServiceException when the service cannot be reached
    */
   LockoutPolicyService getLockoutPolicyService() throws SsoServiceException;

   /**
    * @return the system management service
    * @throws SsoServiceException when the service cannot be reached
    */
   SystemManagementService getSystemManagementService() throws SsoServiceException;

   /**
    * @return the computer management service
    * @throws SsoServiceException when the service cannot be reached
    */
   ComputerManagementService getComputerManagementService() throws SsoServiceException;

   /**
    * @param type the managed object interface
    * @param ref the managed object
    * @return a stub of the managed object, or null when none can be made
    */
   <T extends ManagedObject> T getManagedObject(Class<T> type, ManagedObjectReference ref);
}
