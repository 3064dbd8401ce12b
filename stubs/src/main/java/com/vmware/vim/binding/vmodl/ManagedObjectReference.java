/*
 * Working replacement of an outside library (VMOMI bindings): the reference to a managed object.
 */
package com.vmware.vim.binding.vmodl;

import java.util.Objects;

/**
 * Names a managed object by its type and id, and the server it lives on.
 */
public class ManagedObjectReference {

   private final String _type;
   private final String _value;
   private String _serverGuid;

   /** Creates a reference to the object of a type with an id. */
   public ManagedObjectReference(String type, String value) {
      _type = type;
      _value = value;
   }

   /** @return the object's type name */
   public String getType() {
      return _type;
   }

   /** @return the object's id */
   public String getValue() {
      return _value;
   }

   /** @return the id of the server the object lives on, or null */
   public String getServerGuid() {
      return _serverGuid;
   }

   /** Sets the id of the server the object lives on. */
   public void setServerGuid(String serverGuid) {
      _serverGuid = serverGuid;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof ManagedObjectReference)) {
         return false;
      }
      ManagedObjectReference other = (ManagedObjectReference) obj;
      return Objects.equals(_type, other._type) && Objects.equals(_value, other._value)
            && Objects.equals(_serverGuid, other._serverGuid);
   }

   @Override
   public int hashCode() {
      return Objects.hash(_type, _value, _serverGuid);
   }

   @Override
   public String toString() {
      return "ManagedObjectReference: type = " + _type + ", value = " + _value
            + ", serverGuid = " + _serverGuid;
   }
}
