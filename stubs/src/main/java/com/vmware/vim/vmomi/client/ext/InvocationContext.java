/*
 * Working replacement of an outside library (VMOMI client): what a call is about.
 */
package com.vmware.vim.vmomi.client.ext;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.lang.reflect.Method;

/**
 * The target and method of one call made through a stub.
 */
public interface InvocationContext {

   /** @return the called object's reference */
   ManagedObjectReference getMoRef();

   /** @return the method called */
   Method getMethod();
}
