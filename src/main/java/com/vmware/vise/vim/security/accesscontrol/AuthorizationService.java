package com.vmware.vise.vim.security.accesscontrol;

import com.vmware.cis.authz.Permission;
import com.vmware.cis.authz.Privilege;
import com.vmware.cis.authz.Role;
import com.vmware.vapi.std.DynamicID;

/**
 * Provides access to managers w.r.t. authorization, privilege, roles and object
 * references.
 */
public interface AuthorizationService {

	/**
	 * Given an object reference, returns a dynamic ID.
	 * @param objectRef
	 * @return
	 */
	DynamicID getReferenceId(Object objectRef);
	
	/**
	 * Given an dynamic ID, returns the object reference.
	 * @param referenceId
	 * @return
	 */
	Object getReference(DynamicID referenceId);
	
	/**
	 * @return permission manager
	 */
	Permission getPermissionManger();
	
	/**
	 * @return privilege manager
	 */
	Privilege getPrivilegeManager();
	
	/**
	 * @return role manager.
	 */
	Role getRoleManager();
}
