/*
 * Working replacement of an outside library (SSO token management client): the SSO domain value.
 */
package com.vmware.sso.tokenmgmt;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

/**
 * An SSO domain, identified by its id. Two domains are equal when their ids are equal.
 */
public final class SsoDomain implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * System property holding the id of the local SSO domain.
    */
   private static final String LOCAL_DOMAIN_PROPERTY = "sso.domain.local";

   /**
    * Id of the local SSO domain when {@link #LOCAL_DOMAIN_PROPERTY} is not set.
    */
   private static final String DEFAULT_LOCAL_DOMAIN = "local.sso";

   private final String _id;
   private final String _name;

   private SsoDomain(String id, String name) {
      _id = id;
      _name = name;
   }

   /**
    * @return the local SSO domain; its id (and name) is read from {@link #LOCAL_DOMAIN_PROPERTY}
    *         on every call, {@link #DEFAULT_LOCAL_DOMAIN} when unset
    */
   public static SsoDomain getLocal() {
      String id = System.getProperty(LOCAL_DOMAIN_PROPERTY, DEFAULT_LOCAL_DOMAIN);
      return new SsoDomain(id, id);
   }

   /**
    * @param id the non-null domain id
    * @param name the domain name; null makes the name equal to the id
    * @return the domain with that id and name
    */
   public static SsoDomain valueOf(String id, String name) {
      Validate.notNull(id, "id is null");
      return new SsoDomain(id, name != null ? name : id);
   }

   /**
    * @return the domain id
    */
   public String getId() {
      return _id;
   }

   /**
    * @return the domain name
    */
   public String getName() {
      return _name;
   }

   @Override
   public boolean equals(Object that) {
      return that instanceof SsoDomain && _id.equals(((SsoDomain) that)._id);
   }

   @Override
   public int hashCode() {
      return _id.hashCode();
   }

   @Override
   public String toString() {
      return _id.equals(_name) ? _id : _name + " (" + _id + ")";
   }
}
