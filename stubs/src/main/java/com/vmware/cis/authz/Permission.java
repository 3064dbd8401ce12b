/*
 * Working replacement of an outside library (authorization bindings): the permission service type,
 * only named by this project.
 */
package com.vmware.cis.authz;

/**
 * The permission service of the authorization API.
 */
public interface Permission {
}
