/*
 * Working replacement of an outside library (VMOMI client): a VMODL type.
 */
package com.vmware.vim.vmomi.core.types;

/**
 * The VMODL type of a binding class.
 */
public final class VmodlType {

   private final Class<?> _typeClass;

   VmodlType(Class<?> typeClass) {
      _typeClass = typeClass;
   }

   /** @return the type's name on the wire: the class's simple name */
   public String getWsdlName() {
      return _typeClass.getSimpleName();
   }
}
