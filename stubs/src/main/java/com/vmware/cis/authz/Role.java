/*
 * Working replacement of an outside library (authorization bindings): the role service type,
 * only named by this project.
 */
package com.vmware.cis.authz;

/**
 * The role service of the authorization API.
 */
public interface Role {
}
