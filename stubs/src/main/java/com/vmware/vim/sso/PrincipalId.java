/*
 * Working replacement of an outside library (SSO client): the name of a user or group.
 */
package com.vmware.vim.sso;

import java.io.Serializable;
import java.util.Objects;

/**
 * A principal: a name within a domain.
 */
public final class PrincipalId implements Serializable {

   private static final long serialVersionUID = 1L;

   private final String _name;
   private final String _domain;

   /**
    * @param name the principal's name
    * @param domain the principal's domain, may be null
    */
   public PrincipalId(String name, String domain) {
      _name = name;
      _domain = domain;
   }

   /**
    * @return the name
    */
   public String getName() {
      return _name;
   }

   /**
    * @return the domain, may be null
    */
   public String getDomain() {
      return _domain;
   }

   @Override
   public boolean equals(Object that) {
      if (!(that instanceof PrincipalId)) {
         return false;
      }
      PrincipalId other = (PrincipalId) that;
      return Objects.equals(_name, other._name) && Objects.equals(_domain, other._domain);
   }

   @Override
   public int hashCode() {
      return Objects.hash(_name, _domain);
   }

   /**
    * @return "name@domain", or the name alone when there is no domain
    */
   @Override
   public String toString() {
      return _domain == null ? _name : _name + "@" + _domain;
   }
}
