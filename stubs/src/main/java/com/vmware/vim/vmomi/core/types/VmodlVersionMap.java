/*
 * Working replacement of an outside library (VMOMI client): the map of VMODL versions.
 */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.versionId;

/**
 * Finds the VMODL version a class marks.
 */
public final class VmodlVersionMap {

   private static final VmodlVersionMap _instance = new VmodlVersionMap();

   private VmodlVersionMap() {
   }

   /**
    * @return the version of a class carrying {@link versionId}, or null for any other class
    */
   public VmodlVersion getVersion(Class<?> versionClass) {
      versionId id = versionClass == null ? null : versionClass.getAnnotation(versionId.class);
      return id == null ? null : new VmodlVersion(versionClass, id.value());
   }

   /**
    * Gives the version map.
    */
   public static final class Factory {

      private Factory() {
      }

      /** @return the version map */
      public static VmodlVersionMap getVmodlVersionMap() {
         return _instance;
      }
   }
}
