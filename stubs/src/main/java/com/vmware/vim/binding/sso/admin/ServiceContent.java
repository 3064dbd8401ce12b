/*
 * Working replacement of an outside library (VMOMI bindings): the SSO admin server's content.
 */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The references to the SSO admin server's services.
 */
public class ServiceContent {

   private ManagedObjectReference _sessionManager;
   private ManagedObjectReference _configurationManagementService;
   private ManagedObjectReference _identitySourceManagementService;
   private ManagedObjectReference _passwordPolicyService;
   private ManagedObjectReference _principalDiscoveryService;
   private ManagedObjectReference _principalManagementService;
   private ManagedObjectReference _roleManagementService;
   private ManagedObjectReference _lockoutPolicyService;
   private ManagedObjectReference _systemManagementService;
   private ManagedObjectReference _computerManagementService;

   /** @return the reference to the SessionManager */
   public ManagedObjectReference getSessionManager() {
      return _sessionManager;
   }

   /** Sets the reference to the SessionManager. */
   public void setSessionManager(ManagedObjectReference reference) {
      _sessionManager = reference;
   }

   /** @return the reference to the ConfigurationManagementService */
   public ManagedObjectReference getConfigurationManagementService() {
      return _configurationManagementService;
   }

   /** Sets the reference to the ConfigurationManagementService. */
   public void setConfigurationManagementService(ManagedObjectReference reference) {
      _configurationManagementService = reference;
   }

   /** @return the reference to the IdentitySourceManagementService */
   public ManagedObjectReference getIdentitySourceManagementService() {
      return _identitySourceManagementService;
   }

   /** Sets the reference to the IdentitySourceManagementService. */
   public void setIdentitySourceManagementService(ManagedObjectReference reference) {
      _identitySourceManagementService = reference;
   }

   /** @return the reference to the PasswordPolicyService */
   public ManagedObjectReference getPasswordPolicyService() {
      return _passwordPolicyService;
   }

   /** Sets the reference to the PasswordPolicyService. */
   public void setPasswordPolicyService(ManagedObjectReference reference) {
      _passwordPolicyService = reference;
   }

   /** @return the reference to the PrincipalDiscoveryService */
   public ManagedObjectReference getPrincipalDiscoveryService() {
      return _principalDiscoveryService;
   }

   /** Sets the reference to the PrincipalDiscoveryService. */
   public void setPrincipalDiscoveryService(ManagedObjectReference reference) {
      _principalDiscoveryService = reference;
   }

   /** @return the reference to the PrincipalManagementService */
   public ManagedObjectReference getPrincipalManagementService() {
      return _principalManagementService;
   }

   /** Sets the reference to the PrincipalManagementService. */
   public void setPrincipalManagementService(ManagedObjectReference reference) {
      _principalManagementService = reference;
   }

   /** @return the reference to the RoleManagementService */
   public ManagedObjectReference getRoleManagementService() {
      return _roleManagementService;
   }

   /** Sets the reference to the RoleManagementService. */
   public void setRoleManagementService(ManagedObjectReference reference) {
      _roleManagementService = reference;
   }

   /** @return the reference to the LockoutPolicyService */
   public ManagedObjectReference getLockoutPolicyService() {
      return _lockoutPolicyService;
   }

   /** Sets the reference to the LockoutPolicyService. */
   public void setLockoutPolicyService(ManagedObjectReference reference) {
      _lockoutPolicyService = reference;
   }

   /** @return the reference to the SystemManagementService */
   public ManagedObjectReference getSystemManagementService() {
      return _systemManagementService;
   }

   /** Sets the reference to the SystemManagementService. */
   public void setSystemManagementService(ManagedObjectReference reference) {
      _systemManagementService = reference;
   }

   /** @return the reference to the ComputerManagementService */
   public ManagedObjectReference getComputerManagementService() {
      return _computerManagementService;
   }

   /** Sets the reference to the ComputerManagementService. */
   public void setComputerManagementService(ManagedObjectReference reference) {
      _computerManagementService = reference;
   }
}
