/*
 * Working replacement of an outside library (VMOMI client): the map of VMODL types.
 */
package com.vmware.vim.vmomi.core.types;

/**
 * Finds the VMODL type of a binding class.
 */
public final class VmodlTypeMap {

   private static final VmodlTypeMap _instance = new VmodlTypeMap();

   private VmodlTypeMap() {
   }

   /** @return the VMODL type of a binding class, or null for a null class */
   public VmodlType getVmodlType(Class<?> typeClass) {
      return typeClass == null ? null : new VmodlType(typeClass);
   }

   /**
    * Gives the type map.
    */
   public static final class Factory {

      private Factory() {
      }

      /** @return the type map */
      public static VmodlTypeMap getTypeMap() {
         return _instance;
      }
   }
}
