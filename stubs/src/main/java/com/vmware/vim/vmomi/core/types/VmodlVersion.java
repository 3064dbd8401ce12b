/*
 * Working replacement of an outside library (VMOMI client): a VMODL version.
 */
package com.vmware.vim.vmomi.core.types;

/**
 * A VMODL version: the class that marks it and the id that class carries.
 */
public final class VmodlVersion {

   private final Class<?> _versionClass;
   private final String _id;

   VmodlVersion(Class<?> versionClass, String id) {
      _versionClass = versionClass;
      _id = id;
   }

   /** @return the class that marks the version */
   public Class<?> getVersionClass() {
      return _versionClass;
   }

   /** @return the version's id */
   public String getId() {
      return _id;
   }

   @Override
   public String toString() {
      return _id;
   }
}
