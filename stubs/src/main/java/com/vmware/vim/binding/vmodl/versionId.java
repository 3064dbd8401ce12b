/*
 * Working replacement of an outside library (VMOMI bindings): the marker of a VMODL version class.
 */
package com.vmware.vim.binding.vmodl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a VMODL version and gives its id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface versionId {

   /** @return the version id */
   String value();
}
