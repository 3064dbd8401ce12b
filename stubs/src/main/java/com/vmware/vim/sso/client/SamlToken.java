/*
 * Working replacement of an outside library (SSO client): a token issued by a security token
 * service.
 */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A signed statement of a security token service about a subject.
 */
public interface SamlToken {

   /**
    * @return the token id
    */
   String getId();

   /**
    * @return the principal the token was issued to
    */
   PrincipalId getSubject();

   /**
    * @return the groups of the subject (may be empty)
    */
   List<PrincipalId> getGroupList();

   /**
    * @return the start of the token's validity
    */
   Date getStartTime();

   /**
    * @return the end of the token's validity
    */
   Date getExpirationTime();

   /**
    * @return whether the token may be renewed
    */
   boolean isRenewable();

   /**
    * @return whether the token may be exchanged for a token delegated to another principal
    */
   boolean isDelegable();

   /**
    * @return the principal the token was delegated to, or null when it was not delegated
    */
   @Nullable
   String getDelegate();

   /**
    * @return the token as XML, including its signature
    */
   String toXml();
}
