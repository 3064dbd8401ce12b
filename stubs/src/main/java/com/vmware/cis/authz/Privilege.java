/*
 * Working replacement of an outside library (authorization bindings): the privilege service type,
 * only named by this project.
 */
package com.vmware.cis.authz;

/**
 * The privilege service of the authorization API.
 */
public interface Privilege {
}
