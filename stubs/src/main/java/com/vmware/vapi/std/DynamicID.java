/*
 * Working replacement of an outside library (API standard types): the id of an object of any
 * type, only named by this project.
 */
package com.vmware.vapi.std;

/**
 * Identifies an object of any type.
 */
public interface DynamicID {
}
